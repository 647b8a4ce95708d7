/*
 * Builds a navigation's model from its DOM node, turning every cms:item element found under it
 * into an ImageTeaser in document order.
 */
package com.nortetra.app.android.GIPS.model;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a navigation (cms:navigation or cms:rootnavigation). Its entries are the
 * cms:item elements below it, each an {@link ImageTeaser}.
 *
 */
public class Navigation extends ContentNode {

	protected ArrayList<ImageTeaser> items = new ArrayList<ImageTeaser>();

	public Navigation(org.w3c.dom.Node node) {
		super(node);
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			// getElementsByTagName searches all descendants, not only direct children, so items at
			// any depth are collected.
			NodeList list = ((Element) node).getElementsByTagName("cms:item");
			for (int i = 0; i < list.getLength(); i++) {
				this.items.add(new ImageTeaser(list.item(i)));
			}
		}
	}

	public ArrayList<ImageTeaser> getItems() {
		return this.items;
	}
}
