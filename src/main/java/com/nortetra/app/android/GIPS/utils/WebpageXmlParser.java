/*
 * Fetches and parses an XML page description from a URL on the calling thread, and returns its
 * first field's info title and message under the keys infotitle and infomessage. If loading or
 * parsing throws, German error texts go under those keys instead; if it succeeds but the page has
 * no fields, the map is empty. The parsed document and page are kept in static fields, so every
 * call shares them.
 */
package com.nortetra.app.android.GIPS.utils;

import android.os.StrictMode;

import java.util.HashMap;
import java.util.Map;

public class WebpageXmlParser
{
    private static com.nortetra.app.android.GIPS.model.Screen page;
    private static org.w3c.dom.Document doc;

    public static Map<String, String> parseWebpage(String _url)
    {
        Map<String, String> result = new HashMap<>();
        org.w3c.dom.Node task;
        page = null;
        try
        {
            // Permits all actions on this thread, including network access, which the parser needs
            // because it fetches the URL itself; the policy stays in effect after this call
            // returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            javax.xml.parsers.DocumentBuilderFactory dbFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();

            dbFactory.setNamespaceAware(false);
            dbFactory.setValidating(false);
            // Refuse external entities where the parser supports it
            try
            {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (javax.xml.parsers.ParserConfigurationException ignored) {}
            dbFactory.setExpandEntityReferences(false);

            javax.xml.parsers.DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The URL is given as a system ID, so the parser opens and reads it.
            org.xml.sax.InputSource is = new org.xml.sax.InputSource(_url);

            doc = dBuilder.parse(is);
            doc.normalize();

            // The tag name carries its prefix because namespace awareness is off.
            task = XmlNodes.findNode("cms:webpage",doc.getElementsByTagName("cms:webpage"));
            page = new com.nortetra.app.android.GIPS.model.Screen(task);
        }
        catch (Exception e)
        {
            result.put("infotitle","Fehler beim Laden");
            result.put("infomessage","Die Daten konnten nicht geladen werden. Bitte überprüfen Sie Ihre Internetverbindung");
        }
        // page is static. If this call fails before reassigning it, an earlier call's page still
        // would pass this check, so it is reset at the start.
        if ((page!= null && page.getContent()!=null) && page.getContent().getFields().size()>0)
        {
            result.put("infotitle", page.getContent().getFields().get(0).getInfoTitle());
            result.put("infomessage", page.getContent().getFields().get(0).getInfoMessage());
        }
        return result;
    }
}
