/*
 * Screen model built from a screen element. Besides the base attributes, it reads session and
 * partner and builds a second ImageTeaser from the same node. It then takes the first descendant
 * cms:navigation as a Navigation, and the first cms:content and cms:frame as ContentArea objects.
 * Any of these three that is missing stays null.
 */
package com.nortetra.app.android.GIPS.model;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents a screen. A screen contains a navigation (as cms:navigation),
 * the contents (as cms:content) and possibly a frame (as cms:frame).
 *
 */
public class Screen extends ContentNode {

	/*
	 * Fields
	 */
    protected String session;
    protected boolean partner;
    protected ImageTeaser teaser2;
    protected Navigation navigation;
    protected ContentArea content, frame;

    public Screen(org.w3c.dom.Node node) {

        super(node);

        Element node_ = (Element) node;

        // This parses the whole node again as an ImageTeaser, including a thumbnail download if
        // thumburl is set.
        this.teaser2 = new ImageTeaser(node);
        this.session = node_.getAttribute("session");
        // An absent attribute is "" and gives false; only "true" in any letter case gives true.
        this.partner = Boolean.valueOf(node_.getAttribute("partner"));

        NodeList navs = node_
                .getElementsByTagName("cms:navigation");

        // Only the first match is used, and the search covers descendants at any depth.
        if (navs.getLength() > 0)
            this.navigation = new Navigation(
                    navs.item(0));

        NodeList cont = node_.getElementsByTagName("cms:content");

        if (cont.getLength() > 0)
            this.content = new ContentArea(
                    cont.item(0));

        NodeList fr = node_.getElementsByTagName("cms:frame");

        if (fr.getLength() > 0)
            this.frame = new ContentArea(fr.item(0));
    }

    public String getSession() {
        return this.session;
    }

    public boolean isPartner() {
        return this.partner;
    }

    public Navigation getNavigation() {
        return this.navigation;
    }

    public ContentArea getContent() {
        return this.content;
    }

    public ContentArea getFrame() {
        return this.frame;
    }
}
