/*
 * Builds a content area's model from its DOM node: each direct child element named cms:field
 * becomes one FormField, kept in document order and returned by getFields.
 */
package com.nortetra.app.android.GIPS.model;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents the contents of a screen (cms:content) or its frame (cms:frame): the page
 * elements, one {@link FormField} per cms:field element directly below it.
 *
 */
public class ContentArea extends ContentNode {

	protected ArrayList<FormField> fields = new ArrayList<FormField>();

	public ContentArea(org.w3c.dom.Node node) {
		super(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only direct element children are checked, so text and comment nodes and any
			// cms:field nested deeper are skipped.
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("cms:field")) {
				this.fields.add(new FormField(child));
			}
		}
	}

	public ArrayList<FormField> getFields() {
		return this.fields;
	}
}
