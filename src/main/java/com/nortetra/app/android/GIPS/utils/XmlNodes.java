/*
 * Linear search over a NodeList by exact node name, returning the first match, or null when none
 * matches or the list is empty.
 */
package com.nortetra.app.android.GIPS.utils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds nodes in the CMS XML.
 */
public class XmlNodes {

    /**
     * The first node of the list with the given name, or null.
     */
    public static Node findNode(String name, NodeList nodes) {
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeName().equals(name)) {
                return nodes.item(i);
            }
        }
        return null;
    }
}
