/*
 * Base model for content parsed from XML. The node constructor copies a fixed set of attributes
 * from a DOM element into protected fields, and Event, Field, FormField and ImageTeaser reuse and
 * extend those fields. An absent string attribute comes back from getAttribute as an empty string.
 * The id, the Boolean flags and brightness keep their defaults unless their attribute is
 * non-empty. A node that is not an element leaves the id at 0, the flags false and the strings
 * null.
 */
package com.nortetra.app.android.GIPS.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents any content item: Screen, section, field, ...
 * 
 */
public class ContentNode {
	
	/*
	 * Fields
	 */
	protected float brightness;
	/**
	 * 0 means the attribute was absent or not positive.
	 */
	protected int id = 0;
	protected String title;
	protected String type;
	protected String cssClass;
	protected String mandant;
	protected String skin;
	protected String context;
	/**
	 * These Boolean flags start as false and change only when their attribute is present and
	 * non-empty.
	 */
	protected Boolean favorable = false;
	protected Boolean favorite = false;
	protected Boolean shareable = false;
	protected String teaser;
	protected String url;
	/**
	 * Not read by this class's constructor; Item fills it from the index attribute.
	 */
	protected String index;
	
	public ContentNode() {
		this.brightness = 0;
	}

	public ContentNode(org.w3c.dom.Node node) {

		this.brightness = 0;

		if (node.getNodeType() == Node.ELEMENT_NODE) {

			Element node_ = (Element) node;

			// Example: "7" gives 7 and "-3" gives 0. A non-numeric value such as "abc" throws
			// NumberFormatException out of the constructor.
			if (node_.getAttribute("id").length() > 0)
				this.id = Integer.parseInt(node_.getAttribute("id")) > 0 ? Integer
						.parseInt(node_.getAttribute("id")) : 0;

			this.type = node_.getAttribute("type");
			this.title = node_.getAttribute("title");
			this.teaser = node_.getAttribute("teaser");
			this.cssClass = node_.getAttribute("cssclass");
			this.mandant = node_.getAttribute("mandant");
			this.skin = node_.getAttribute("skin");

			// Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes"
			// or "1" gives false.
			if (node_.getAttribute("favorable").length() > 0)
				this.favorable = Boolean.valueOf(node_
						.getAttribute("favorable"));

			if (node_.getAttribute("shareable").length() > 0)
				this.shareable = Boolean
						.valueOf(node_.getAttribute("shareable"));

			if (node_.getAttribute("favorite").length() > 0)
				this.favorite = Boolean.valueOf(node_.getAttribute("favorite"));

			this.context = node_.getAttribute("context");
			this.url = node_.getAttribute("url");

			// Example: "0.5" gives 0.5f. A malformed number throws NumberFormatException out of
			// the constructor.
			if (node_.getAttribute("brightness").length() > 0)
				this.brightness = Float.valueOf((node_
						.getAttribute("brightness")));

		}
	}

	/*
	 * Accessors
	 */

    public void setTitle(String title) {
        this.title = title;
    }

	public int getId() {
		return this.id;
	}

	public String getType() {
		return this.type;
	}

	public String getTitle() {
		return this.title;
	}

	public String getCssClass() {
		return this.cssClass;
	}

	public String getMandant() {
		return this.mandant;
	}

	public String getSkin() {
		return this.skin;
	}

	public String getTeaser() {
		return this.teaser;
	}

	public Boolean getFavorable() {
		return this.favorable;
	}

	public Boolean getShareable() {
		return this.shareable;
	}

	public Boolean getFavorite() {
		return this.favorite;
	}

	public String getContext() {
		return this.context;
	}

	public float getBrightness() {
		return this.brightness;
	}

    public String getUrl() {
        return this.url;
    }
}
