/*
 * Navigation subtype that reads the type attribute and sets at most one of three flags: tabbar,
 * sidemenu or launcher. Any other value leaves all three false. Only isSideMenu is exposed.
 */
package com.nortetra.app.android.GIPS.model;

import org.w3c.dom.Element;

/**
 * Represents a {@link Navigation} of type tabbar, sidemenu or launcher.
 *
 */
public class NavigationItem extends Navigation {

	/*
	 * Fields
	 */
    protected boolean tabBar, sideMenu, launcher;
    protected String type;

    public NavigationItem(org.w3c.dom.Node node) {

        super(node);

        Element node_ = (Element) node;
        this.type = node_.getAttribute("type");
        // The comparisons are case-sensitive, so "TabBar" sets no flag.
        this.tabBar = type.equals("tabbar") == true;
        this.sideMenu = type.equals("sidemenu") == true;
        this.launcher = type.equals("launcher") == true;
    }

    public boolean isSideMenu() {
        return this.sideMenu;
    }
}
