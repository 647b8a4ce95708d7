/*
 * Teaser model for text plus an image. From an element it reads the servlet, thumb and image URLs,
 * group, size, params, name and label, and keeps the element's text content. When thumburl is
 * non-empty, the constructor downloads the thumbnail synchronously. A second constructor simply
 * wraps an existing title and bitmap. Item extends this class, and Screen and Event create
 * instances of it.
 */
package com.nortetra.app.android.GIPS.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Element;

/**
 * Represents a teaser (type of text and image).
 *
 */
public class ImageTeaser extends ContentNode {

	protected String servlet;
	protected String thumbUrl;
	protected String imageUrl;
	protected String text;
	protected Bitmap thumbnail;
	protected Bitmap image;
	protected String group;
	/**
	 * Both stay 0 when their attributes are absent.
	 */
	protected int imageWidth, imageHeight;
    public String label;
    protected String params;
    protected String name;

	public ImageTeaser() {
	}

	/**
	 * Parses no node: the URLs, text and thumbnail stay null.
	 */
	public ImageTeaser(String title, Bitmap image) {
		this.title = title;
		this.image = image;
	}

	public ImageTeaser(org.w3c.dom.Node node) {

		super(node);

		Element node_ = (Element) node;

		this.servlet = node_.getAttribute("servlet");

		String text = node_.getTextContent();

		this.text = text.length() > 0 ? text : null;

		this.thumbUrl = node_.getAttribute("thumburl");
        // Example: "menu_icon.png" becomes "menu_icon3x.png". replace changes every ".png" in the
        // string, and a URL containing "icon" but no ".png" is left unchanged.
        String imageUrl = node_.getAttribute("imageurl");
        // Icons are loaded in their 3x resolution
        this.imageUrl = imageUrl.contains("icon") || imageUrl.contains("Icon")
                ? imageUrl.replace(".png", "3x.png") : imageUrl;
		this.group = node_.getAttribute("group");

		// A non-integer value throws NumberFormatException out of the constructor.
		if (node_.getAttribute("imagewidth").length() > 0)
			this.imageWidth = Integer.parseInt(node_.getAttribute("imagewidth"));

		if (node_.getAttribute("imageheight").length() > 0)
			this.imageHeight = Integer.parseInt(node_.getAttribute("imageheight"));

        // The URL content is read on the calling thread. Any exception is caught and leaves
        // thumbnail null, whether it comes from a bad URL, a network error, a non-bitmap drawable,
        // or Android's NetworkOnMainThreadException.
        if (this.thumbUrl.length() > 0) {

            try{
                BitmapDrawable d = (BitmapDrawable) Drawable.createFromStream(
                        (InputStream) new URL(getThumbUrl()).getContent(), "src name");

                this.thumbnail = this.thumbUrl.length(
                ) > 0 ? d.getBitmap() : null;
            } catch (Exception x) {

            }
        }
        // These are read after the download attempt, so they are set even when the thumbnail
        // fails.
        this.params = node_.getAttribute("params");
        this.name = node_.getAttribute("name");
        this.label = node_.getAttribute("label");
    }

    public String getGroup() {
		return this.group;
	}

	/*
	 * Some Accessors
	 */

	public Bitmap getImage() {
		return this.image;
	}

    public String getImageUrl() { return this.imageUrl; }

    public String getParams() {
        return this.params;
    }

	public String getThumbUrl() {
		return this.thumbUrl;
	}

	public String getText() {
		return this.text;
	}

	public Bitmap getThumbnail() {
		return this.thumbnail;
	}
}
