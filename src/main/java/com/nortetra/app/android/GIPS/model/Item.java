/*
 * Item read from a cms:item or cms:image element. On top of the ImageTeaser parsing, it parses
 * date and enddate through DateParser and reads index, price, currency, the title prefix and
 * suffix, and location. It then collects the descendant cms:field elements. When any fields exist,
 * the first field's value replaces the title, and each later value is appended to the teaser
 * followed by "</br>". Section creates one Item for each matching element.
 */
package com.nortetra.app.android.GIPS.model;

import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.nortetra.app.android.GIPS.utils.DateParser;

/**
 * Represents one item. Formed out of cms:item or cms:image in xml. Extends {@link ImageTeaser}.
 * Used by {@link Section}.
 *
 */
public class Item extends ImageTeaser {

	/*
	 * Fields
	 */

	protected Calendar date, endDate;
	protected String price;
	protected String currency;
	public String titlePrefix, titleSuffix;
	
	/**
	 * Public and also returned by getLocation.
	 */
	public String location;
	/**
	 * Initialized here so the list is empty rather than null when there are no fields or the node
	 * is not an element.
	 */
	protected ArrayList<Field> fields = new ArrayList<Field>();

	public Item(org.w3c.dom.Node node) {
		
		/*
		 * Call super constructor (=> ImageTeaser)
		 */
		super(node);
		
		if (node.getNodeType() == Node.ELEMENT_NODE) {

			Element node_ = (Element) node;
			
			String date = (new StringBuilder(node_.getAttribute("date")))
					.toString();

			String enddate = (new StringBuilder(node_.getAttribute("enddate")))
					.toString();

			this.date = DateParser.parseDate(date);
			this.endDate = DateParser.parseDate(enddate);
			this.index = node_.getAttribute("index");
			this.price = node_.getAttribute("price");
			this.currency = node_.getAttribute("currency");            
                        

			/*
			 * Load fields
			 */

			NodeList list = node_.getElementsByTagName("cms:field");
			
			// The first field becomes the title, the others are appended to the teaser
			if(list.getLength() > 0) {
			for (int i = 0; i < list.getLength(); i++) {
				this.fields.add(new Field(list.item(i)));
			}
			
			// The first field's value overrides the title attribute read by the base constructor.
			this.title = this.fields.get(0).getValue();
			if(this.fields.size() > 1) {
				for(int i = 1; i < this.fields.size(); i++) {
					// The teaser starts from the teaser attribute, or "" if absent. Example: with
					// no teaser attribute and fields A, B, C, the result is "B</br>C</br>".
					this.teaser += this.fields.get(i).getValue() + "</br>";
				}
			}
			}		

            // Load Text

            String text = node_.getTextContent();
			// The same rule as in ImageTeaser: empty text content becomes null.
			this.text = text.length() > 0 ? text : null;

            // Load title prefix, title suffix and location
            this.titlePrefix = node_.getAttribute("titleprefix");
            this.titleSuffix = node_.getAttribute("titlesuffix");
            this.location = node_.getAttribute("location");

		}
	}
	
	/*
	 * Accessors
	 */
	@Override
	public String getTeaser() {
		return this.teaser;
	}

    public Calendar getDate() {
        return this.date;
    }

    public Calendar getEndDate() {
        return this.endDate;
    }

    public String getPrice() {
        return this.price;
    }

    public String getTitlePrefix() {
        return this.titlePrefix;
    }

    public String getTitleSuffix() {
        return this.titleSuffix;
    }

	public String getLocation() { return this.location; }

}
