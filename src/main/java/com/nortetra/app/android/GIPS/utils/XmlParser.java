/*
 * Turns a URL or an InputSource into a normalized DOM Document; load and fetchXml both end in
 * parse, which builds a fresh non-validating, namespace-unaware parser on every call.
 */
package com.nortetra.app.android.GIPS.utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the CMS XML into a DOM document.
 */
public class XmlParser {

    /**
     * Fetches and parses the XML at the URL.
     */
    public Document load(String url) throws ParserConfigurationException, SAXException, IOException {
        // The URL becomes the source's system ID, which the parser itself opens and reads.
        return parse(new InputSource(url));
    }

    public Document fetchXml(String url) throws ParserConfigurationException, SAXException, IOException {
        return load(url);
    }

    public Document parse(InputSource source) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(false);
        dbFactory.setValidating(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document document = dBuilder.parse(source);
        // Normalizing merges adjacent text nodes, so readers see one text node per run of text.
        document.normalize();
        return document;
    }
}
