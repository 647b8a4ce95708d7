/*
 * Event model that adds a date, list label, coordinates, location and color to the base
 * attributes. It also collects every descendant cms:field element as a Field and every cms:ref
 * element as an ImageTeaser. DateParser turns the date attribute into a Calendar.
 */
package com.nortetra.app.android.GIPS.model;

import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.nortetra.app.android.GIPS.utils.DateParser;

public class Event extends ContentNode {

    protected Calendar date;
    protected String listLabel, coordinates, location, color;
    /**
     * Both lists stay null when the node is not an element.
     */
    protected ArrayList<Field> fields;
    protected ArrayList<ImageTeaser> refs;

    public Event(org.w3c.dom.Node node) {

        super(node);

        NodeList nodes;

        if(node.getNodeType() == Node.ELEMENT_NODE) {

            Element node_ = (Element) node;

            this.date = DateParser.parseDate(node_.getAttribute("date").toString());
            this.listLabel = node_.getAttribute("listlabel");
            this.coordinates = node_.getAttribute("coordinates");
            this.location = node_.getAttribute("location");
            this.color = node_.getAttribute("color");

            // getElementsByTagName matches the literal prefixed name at any depth in document
            // order, so fields inside nested elements are collected as well.
            nodes = node_.getElementsByTagName("cms:field");
            this.fields = new ArrayList<Field>(nodes.getLength());


            for (int i = 0; i < nodes.getLength(); i++) {
                this.fields.add(new Field(nodes.item(i)));
            }

            nodes = node_.getElementsByTagName("cms:ref");
            this.refs = new ArrayList<ImageTeaser>(nodes.getLength());

            // Each ImageTeaser may download its thumbnail while it is being constructed, so this
            // loop can block on the network.
            for (int i = 0; i < nodes.getLength(); i++) {
                this.refs.add(new ImageTeaser(nodes.item(i)));
            }
        }
    }

    public String getListLabel() {
        return this.listLabel;
    }

    public String getCoordinates() {
        return this.coordinates;
    }

    public String getColor() {
        return this.color;
    }

    public String getLocation() {
        return this.location;
    }

    public ArrayList<Field> getFields() {
        return this.fields;
    }

    public ArrayList<ImageTeaser> getRefs() {
        return this.refs;
    }
}
