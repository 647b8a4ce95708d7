/*
 * Form field model read from an element. Besides the base attributes, it copies many string
 * attributes, a set of Boolean flags and the element's text content, and parses fromdate and
 * todate into Calendars. Most fields are public, so callers can read or write them directly as
 * well as through the getters. The skin attribute is stored again in skin2, and getSkin is
 * overridden to return that copy. Section extends this class.
 */
package com.nortetra.app.android.GIPS.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Represents a form field.
 * Contains fields like name, label, text, color, fromdate, todate and more.
 *
 */
public class FormField extends ContentNode {

	public String name;
	protected String location;
    public String label;
    public String mode;
    public Boolean required;
    /**
     * Holds the same skin attribute that the base constructor stores in skin; getSkin returns this
     * copy.
     */
    protected String skin2;
    protected String text;
    public String value;
    protected String error;
    public String errorTitle;
    public String errorMessage;
    public String errorButton;
    public String options;
    public String link;
    public String imageUrl;
    public String redirect;
    public Boolean saveValue;
    public Boolean showReminders;
    public Boolean editReminders;
    public Boolean addReminders;
    public Boolean info;
    public String infoTitle;
    public String infoMessage;
    public String coordinates;
    protected Boolean formatQr;
    protected Boolean formatPdf417;
    protected Boolean formatAztec;
    protected Boolean formatCode128;
    protected String replacement;
    protected Boolean showSearch;
    protected String color;
    protected Boolean route;
    /**
     * Both dates stay null unless their parse succeeds.
     */
    public Calendar fromDate;
    public Calendar toDate;
    public String price;
	
	public FormField(org.w3c.dom.Node node) {
		
		super(node);
		
		// Unlike the base class, this casts without checking the node type, so a node that is not
		// an element throws ClassCastException.
		Element node_ = (Element) node;
		
		this.skin2 = node_.getAttribute("skin");
		// getTextContent joins the text of all descendants. An empty result is stored as null, so
		// getText returns null rather than "".
		String text = node_.getTextContent();
		this.text = text.length() > 0 ? text : null;
		this.location = node_.getAttribute("location");
		this.name = node_.getAttribute("name");
		this.label = node_.getAttribute("label");
		this.mode = node_.getAttribute("mode");
		// Absent or empty gives false, "TRUE" gives true, and any other text such as "1" gives
		// false. The same rule applies to each flag below.
		this.required = node_.getAttribute("required")
				.length() > 0 ? Boolean.valueOf(node_
				.getAttribute("required")) : false;
		this.value = node_.getAttribute("value");
		this.error = node_.getAttribute("error");
        this.errorTitle = node_.getAttribute("errortitle");
		this.errorMessage = node_.getAttribute("errormessage");
        this.errorButton = node_.getAttribute("errorbutton");
		this.options = node_.getAttribute("options");
		this.link = node_.getAttribute("link");
        this.imageUrl = node_.getAttribute("imageurl");
        this.redirect = node_.getAttribute("redirect");
        this.saveValue = node_.getAttribute("savevalue")
                .length() > 0 ? Boolean.valueOf(node_
                .getAttribute("savevalue")) : false;
        this.showReminders = node_.getAttribute("showreminders")
                .length() > 0 ? Boolean.valueOf(node_
                .getAttribute("showreminders")) : false;
        this.editReminders = node_.getAttribute("editreminders")
                .length() > 0 ? Boolean.valueOf(node_
                .getAttribute("editreminders")) : false;
        this.addReminders = node_.getAttribute("addreminders")
                .length() > 0 ? Boolean.valueOf(node_
                .getAttribute("addreminders")) : false;
        this.info = node_.getAttribute("info")
                .length() > 0 ? Boolean.valueOf(node_
                .getAttribute("info")) : false;
        this.infoTitle = node_.getAttribute("infotitle");
        this.infoMessage = node_.getAttribute("infomessage");
        this.coordinates = node_.getAttribute("coordinates");
        // Each barcode format has its own independent flag, so any combination of formats can be
        // enabled.
        this.formatQr = node_.getAttribute("format-qr")
                .length() > 0 ? Boolean.valueOf(node_
                .getAttribute("format-qr")) : false;
        this.formatPdf417 = node_.getAttribute("format-pdf417")
                .length() > 0 ? Boolean.valueOf(node_
                .getAttribute("format-pdf417")) : false;
        this.formatAztec = node_.getAttribute("format-aztec")
                .length() > 0 ? Boolean.valueOf(node_
                .getAttribute("format-aztec")) : false;
        this.formatCode128 = node_.getAttribute("format-code128")
                .length() > 0 ? Boolean.valueOf(node_
                .getAttribute("format-code128")) : false;
        this.replacement = node_.getAttribute("replacement");
        this.showSearch = node_.getAttribute("showsearch")
                .length() > 0 ? Boolean.valueOf(node_
                .getAttribute("showsearch")) : false;
        this.color = node_.getAttribute("color");
        this.route = node_.getAttribute("route")
                .length() > 0 ? Boolean.valueOf(node_
                .getAttribute("route")) : false;
        // Both strings are parsed with the pattern yyyy-MM-dd HH:mm in the default time zone. An
        // absent attribute is an empty string and fails to parse.
        String fromDate = node_.getAttribute("fromdate");
        SimpleDateFormat fromSDF;
        String toDate = node_.getAttribute("todate");
        SimpleDateFormat toSDF;

        // fromdate is parsed first. If it fails, the block exits before todate is tried, so toDate
        // stays null even when todate is valid. If only todate fails, fromDate is set and toDate
        // stays null.
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range hour such as 25 rolls
            // over into the next day instead of failing.
            fromSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date from = fromSDF.parse(fromDate);
            this.fromDate = Calendar.getInstance();
            this.fromDate.setTime(from);
            toSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date to = toSDF.parse(toDate);
            this.toDate = Calendar.getInstance();
            this.toDate.setTime(to);
        } catch (ParseException ex) {
            ex.getCause();
        }
        this.price = node_.getAttribute("price");


    }

    /**
     * Leaves every field of this class null, including the Boolean flags. Unboxing getRequired()
     * or a similar getter would then throw NullPointerException. Section's no-arg constructor uses
     * this one.
     */
    public FormField() {}

    // ### getter methods

    public Calendar getFromDate() {
        return this.fromDate;
    }

    public Calendar getToDate() {
        return this.toDate;
    }

    public Boolean getSaveValue() {
        return this.saveValue;
    }

    public Boolean getEditReminders() {
        return this.editReminders;
    }

    public Boolean getAddReminders() {
        return this.addReminders;
    }

    public String getInfoTitle() {
        return this.infoTitle;
    }

    public String getInfoMessage() {
        return this.infoMessage;
    }

    public String getCoordinates() {
        return this.coordinates;
    }

    public String getPrice() {
        return this.price;
    }

    public Boolean getFormatQr() {
        return this.formatQr;
    }

    public Boolean getFormatPdf417() {
        return this.formatPdf417;
    }

    public Boolean getFormatAztec() {
        return this.formatAztec;
    }

    public Boolean getFormatCode128() {
        return this.formatCode128;
    }

    public String getReplacement() {
        return this.replacement;
    }

    public Boolean getShowSearch() {
        return this.showSearch;
    }

    public String getColor() {
        return this.color;
    }

    public Boolean getRoute() {
        return this.route;
    }

    public String getText() {
        return this.text;
    }

    // #### setter methods

    public void setEditReminders(Boolean editReminders) {
        this.editReminders = editReminders;
    }

	public String getLocation() {
		return this.location;
	}

    public void setAddReminders(Boolean addReminders) {
        this.addReminders = addReminders;
    }

    public String getName() {
		return this.name;
	}
	
	public String getLabel() {
		return this.label;
	}

    public String getMode() { return this.mode; }

	public Boolean getRequired() {
		return this.required;
	}

	/**
	 * When built from a node, this returns the same attribute value as the base field; the no-arg
	 * constructor leaves it null.
	 */
	@Override
	public String getSkin() {
		return this.skin2;
	}

	public String getValue() {
		return this.value;
	}
	
	public String getError() {
		return this.error;
	}

    public String getOptions() {
        return this.options;
    }

    public String getLink() {
        return this.link;
    }

    public String getErrorTitle() {
        return this.errorTitle;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }
}
