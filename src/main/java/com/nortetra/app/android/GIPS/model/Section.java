/*
 * Section parses an element as a FormField, then re-reads the id, title and type, and reads
 * dateformat, showteaser and archive. It builds one Item for each descendant cms:item element.
 * When there is no cms:item, it uses the cms:image elements instead.
 */
package com.nortetra.app.android.GIPS.model;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a section. This Class extends {@link FormField}.
 * A Section is a list of items.
 *
 */
public class Section extends FormField {

	/*
	 * Fields
	 */
	protected ArrayList<Item> items;
	protected String dateFormat;
	protected boolean showTeaser;
	protected String archive;

	/**
	 * Leaves items null and every FormField field null.
	 */
	public Section() {

	}

	public Section(org.w3c.dom.Node node) throws java.text.ParseException {

		super(node);

		items = new ArrayList<Item>();

		if (node.getNodeType() == Node.ELEMENT_NODE) {

			Element node_ = (Element) node;

			// The same rule as the base id parsing, except that an absent attribute explicitly
			// resets the id to 0.
			if (node_.getAttribute("id").length() > 0)
				this.id = Integer.parseInt(node_.getAttribute("id")) > 0 ? Integer
						.parseInt(node_.getAttribute("id")) : 0;

			else
				this.id = 0;

			this.title = node_.getAttribute("title");
			this.type = node_.getAttribute("type");
			this.dateFormat = node_.getAttribute("dateformat");

			// Any non-empty value gives true, even "false"; only an absent or empty attribute
			// gives false.
			this.showTeaser = node_.getAttribute("showteaser").length() == 0 ? false
					: true;
			this.archive = node_.getAttribute("archive");

			/*
			 * Load subsections
			 */
			NodeList lines = node_.getElementsByTagName("cms:item");

			// Fall back to cms:image elements
			if (lines.getLength() == 0)
				lines = node_.getElementsByTagName("cms:image");

			for (int i = 0; i < lines.getLength(); i++) {
				this.items.add(new Item(lines.item(i)));
			}
		}
	}

	/*
	 * Some accessors here
	 */

	public String getDateFormat() {
		return this.dateFormat;
	}

	public ArrayList<Item> getItems() {
		return this.items;
	}

}
