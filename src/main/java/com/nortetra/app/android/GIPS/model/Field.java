/*
 * Holds the name, label and value read from a cms:field element on top of the base attributes.
 * Item and Event build one Field for each such element, and Item uses the values for its title and
 * teaser.
 */
package com.nortetra.app.android.GIPS.model;

import org.w3c.dom.Element;

/**
 * Represents a field (cms:field) in {@link Item} and {@link Event}.
 *
 */
public class Field extends ContentNode {

    protected String name;
    protected String label;
    protected String value;

    public Field(org.w3c.dom.Node node) {

        super(node);

        if(node.getNodeType() == node.ELEMENT_NODE) {

            Element node_ = (Element) node;

            this.name = node_.getAttribute("name");
            this.label = node_.getAttribute("label");
            // The value is an empty string when the attribute is absent.
            this.value = node_.getAttribute("value");
        }
    }

    public String getLabel() {
        return this.label;
    }

    public String getValue() {
        return this.value;
    }
}
