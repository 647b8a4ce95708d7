/*
 * Downloads an XML page description, parses it into the shared static pageData, and returns a
 * title and message for the user. StrictMode is set to permit network access on the calling
 * thread, so the call blocks until the page has been fetched and parsed.
 */
package com.nortetra.app.android.GIPS.utils;

import android.os.StrictMode;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import com.nortetra.app.android.GIPS.model.FormField;
import com.nortetra.app.android.GIPS.model.Screen;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class PageLoader {
    public static Screen pageData;
    private static Document doc;

    public static Map<String, String> loadPage(String dsn) {
        Map<String, String> infoData = new HashMap<String,String>();
        // Cleared first so that a failed load leaves pageData null instead of holding the previous
        // page.
        pageData = null;
        try{
            // The page is loaded over the network on the calling thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(false);
            dbFactory.setValidating(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            InputSource is = new InputSource(dsn);
            doc = dBuilder.parse(is);
            doc.normalize();

            Node n = XmlNodes.findNode("cms:webpage", doc.getElementsByTagName("cms:webpage"));
            pageData = new Screen(n);
        }
        catch(Exception ex){
            // Any failure, whether network or parsing, gives a fixed connection-error title and
            // message.
            infoData.put("infotitle","Fehler beim Laden");
            infoData.put("infomessage","Die Daten konnten nicht geladen werden. Bitte überprüfen Sie Ihre Internetverbindung");
        }
        // On success the info texts come from the first content field. If there are no fields, the
        // returned map is empty.
        if(pageData!=null && pageData.getContent()!=null && pageData.getContent().getFields().size()>0){
            infoData.put("infotitle",pageData.getContent().getFields().get(0).getInfoTitle());
            infoData.put("infomessage",pageData.getContent().getFields().get(0).getInfoMessage());
        }
        return infoData;
    }
}
