// Stand-in for the GIPS CMS server that the app talks to. It cannot be had here, so this small
// server runs on loopback and does the work behind each request of the app from the request's
// values: pages from its content files (stubs/cms/content/<Schluessel or RessourceID>.xml),
// favourites, form posts, login with the GIPS-Albt session cookie, registration, logout,
// keep-alive, full-text search over the items of its content, waste-calendar reminders and
// offer redemption. Start it with CmsServer.start(port) or `java cms.CmsServer [port]`.
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CmsServer {

    public static final String COOKIE = "GIPS-Albt";

    private final HttpServer server;
    private final File contentDir;
    /** Every request as "METHOD query", oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final Set<String> favourites = ConcurrentHashMap.newKeySet();
    public final Map<String, String> users = new ConcurrentHashMap<String, String>();
    /** Session cookie value to user name. */
    public final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    /** Session cookie value to the __deviceid__ of the login that opened it. */
    public final Map<String, String> devices = new ConcurrentHashMap<String, String>();
    public final List<Map<String, String>> submissions = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Push token to the districts (AbfBezirkID) it is reminded of. */
    public final Map<String, List<String>> reminders = new ConcurrentHashMap<String, List<String>>();
    /** Redeemed offer (RessourceID) to the amount saved. */
    public final Map<String, String> redemptions = new ConcurrentHashMap<String, String>();
    public int keepAlives;
    /** Session id (the page's "session" attribute, sent back as ;jsessionid=) to the form page served under it. */
    private final Map<String, String> servedForms = new ConcurrentHashMap<String, String>();

    public CmsServer(int port, File contentDir) throws IOException {
        this.contentDir = contentDir;
        Properties seed = new Properties();
        try (InputStream in = new java.io.FileInputStream(new File(contentDir, "users.properties"))) {
            seed.load(in);
        }
        for (String name : seed.stringPropertyNames()) {
            users.put(name, seed.getProperty(name));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static CmsServer start(int port) throws IOException {
        CmsServer cms = new CmsServer(port, new File(System.getProperty("cms.content", "stubs/cms/content")));
        cms.server.start();
        return cms;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            File image = new File(contentDir, new File(exchange.getRequestURI().getPath()).getName());
            if (image.getName().endsWith(".png") && image.isFile()) {
                // As octet-stream: Android's URL.getContent() hands any image back as a stream, the
                // host JDK only does so for a type it has no content handler for.
                byte[] bytes = java.nio.file.Files.readAllBytes(image.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
                return;
            }
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseQuery(query, params);
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] body = readAll(exchange.getRequestBody());
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                if (type.startsWith("multipart/form-data")) {
                    parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
                } else {
                    parseQuery(new String(body, StandardCharsets.ISO_8859_1), params);
                }
            }
            requests.add(exchange.getRequestMethod() + " " + query + " " + params);
            String session = sessionOf(exchange);
            String answer = answer(params, session, exchange);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            boolean html = answer.startsWith("<html");
            exchange.getResponseHeaders().set("Content-Type", (html ? "text/html" : "text/xml") + "; charset=UTF-8");
            exchange.sendResponseHeaders(answer.isEmpty() ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private String answer(Map<String, String> p, String session, HttpExchange exchange) throws Exception {
        String app = p.getOrDefault("Anwendung", "");
        String method = p.getOrDefault("Methode", "");
        String id = p.getOrDefault("RessourceID", "");
        String key = p.getOrDefault("Schluessel", "").isEmpty() ? id : p.get("Schluessel");
        switch (method) {
            case "Favorisieren":
                favourites.add(id);
                return info("Favoriten", "Die Seite wurde zu Ihren Favoriten hinzugefügt.");
            case "PraeferenzLoeschen":
                favourites.remove(id);
                return info("Favoriten", "Die Seite wurde aus Ihren Favoriten entfernt.");
            case "Anmelden":
                return login(p, exchange);
            case "Registrieren":
                return register(p);
            case "CheckEingabenPasswortVergessen":
                return users.containsKey(p.getOrDefault("LoginName", p.getOrDefault("Email", "")))
                        ? info("Passwort vergessen", "Sie erhalten eine E-Mail mit einem neuen Passwort.")
                        : error("Der Benutzer ist nicht bekannt.");
            case "Init":
                if ("Logout".equals(app)) {
                    // the app drops its cookie before it logs out: the session ends by its cookie or by its device
                    sessions.keySet().removeIf(t -> t.equals(session) || devices.getOrDefault(t, "").equals(p.get("__deviceid__")));
                }
                return info("Abmeldung", "Sie wurden abgemeldet.");
            case "HoldSession":
                keepAlives++;
                return session != null && sessions.containsKey(session) ? info("Sitzung", "aktiv") : error("Keine Sitzung.");
            case "AbschickenXML":
                return submit(id.isEmpty() ? servedForms.getOrDefault(jsessionid(exchange), "") : id, p);
            case "Suchen":
                return search(p.getOrDefault("Suchkriterium1", ""));
            case "ErinnerungAnlegenXML":
                reminders.computeIfAbsent(p.getOrDefault("PushToken", ""), k -> new ArrayList<String>())
                        .add(p.getOrDefault("AbfBezirkID", ""));
                return info("Erinnerung", "Die Erinnerung wurde angelegt.");
            case "ErinnerungAnzeigenXML": {
                List<String> list = reminders.get(p.getOrDefault("PushToken", ""));
                return list == null || list.isEmpty() ? info("Erinnerungen", "Keine Erinnerungen vorhanden.")
                        : info("Erinnerungen", "Erinnerungen für, Bezirk " + String.join(", Bezirk ", list));
            }
            case "ErinnerungLoeschenXML":
                return reminders.remove(p.getOrDefault("PushToken", "")) != null
                        ? info("Erinnerungen", "Ihre Erinnerungen wurden gelöscht.")
                        : info("Erinnerungen", "Keine Erinnerungen vorhanden.");
            case "EinloesenXML":
                return redemptions.containsKey(id) ? info("Bereits eingelöst", "Dieses Angebot wurde bereits eingelöst.") : page(id);
            case "Einloesung.Speichern":
                redemptions.put(id, p.getOrDefault("Einloesung.ErsparterPreis", ""));
                return info("Eingelöst", "Das Angebot wurde eingelöst.");
            case "ShowHTMLAusgabe":
                return html(key);
            case "ShowXMLAusgabe":
                return "AbfuhrkalenderErinnerung".equals(app) ? reminderForm(p) : page(key);
            default:
                return page(key);
        }
    }

    private String login(Map<String, String> p, HttpExchange exchange) {
        String name = p.getOrDefault("LoginName", "");
        String secret = p.containsKey("Passwort") ? p.get("Passwort") : p.getOrDefault("PLZ", "");
        if (name.isEmpty() || !secret.equals(users.get(name))) {
            return error("Benutzername oder Passwort ist falsch.");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, name);
        devices.put(token, p.getOrDefault("__deviceid__", ""));
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
        return "<cms:webpage xmlns:cms=\"http://gips/cms\" type=\"webpage\" title=\"Anmeldung\" session=\"" + token
                + "\"><cms:content><cms:field type=\"infobox\" infotitle=\"Anmeldung\" infomessage=\"Willkommen, "
                + escape(name) + "\"/></cms:content></cms:webpage>";
    }

    private String register(Map<String, String> p) {
        String name = p.getOrDefault("LoginName", "");
        if (name.isEmpty() || users.containsKey(name)) {
            return error("Der Benutzername ist bereits vergeben.");
        }
        users.put(name, p.getOrDefault("Passwort", ""));
        return info("Registrierung", "Sie sind registriert.");
    }

    /** Stores a form post; a required field of the form page that came empty is rejected. */
    private String submit(String id, Map<String, String> p) throws Exception {
        Document form = load(id);
        if (form != null) {
            NodeList fields = form.getElementsByTagName("cms:field");
            for (int i = 0; i < fields.getLength(); i++) {
                Element field = (Element) fields.item(i);
                String name = field.getAttribute("name");
                if ("true".equalsIgnoreCase(field.getAttribute("required")) && !name.isEmpty()
                        && p.getOrDefault(name, "").trim().isEmpty()) {
                    return error("Bitte füllen Sie das Feld " + field.getAttribute("label") + " aus.");
                }
            }
        }
        submissions.add(new LinkedHashMap<String, String>(p));
        return info("Formular", "Vielen Dank, Ihre Angaben wurden übermittelt.");
    }

    /** Items of all content pages whose title or teaser holds the query, as one section. */
    private String search(String query) throws Exception {
        StringBuilder out = new StringBuilder("<cms:webpage xmlns:cms=\"http://gips/cms\" type=\"listepublisher\" title=\"Suche\"><cms:content>"
                + "<cms:field type=\"tickerkalender\"/><cms:wpe type=\"tickerkalender\" title=\"Suchergebnisse\">");
        String q = query.toLowerCase();
        File[] files = contentDir.listFiles((dir, name) -> name.endsWith(".xml"));
        java.util.Arrays.sort(files);
        for (File file : files) {
            NodeList items = parse(file).getElementsByTagName("cms:item");
            for (int i = 0; i < items.getLength() && !q.isEmpty(); i++) {
                Element item = (Element) items.item(i);
                if (item.getParentNode().getNodeName().equals("cms:wpe")
                        && (item.getAttribute("title") + " " + item.getAttribute("teaser")).toLowerCase().contains(q)) {
                    out.append(serialize(item));
                }
            }
        }
        return out.append("</cms:wpe></cms:content></cms:webpage>").toString();
    }

    /** A content page, its favourite flag set from the kept favourites. */
    private String page(String key) throws Exception {
        Document doc = load(key);
        if (doc == null) {
            return "";
        }
        Element root = doc.getDocumentElement();
        if ("true".equals(root.getAttribute("favorable"))) {
            root.setAttribute("favorite", String.valueOf(favourites.contains(root.getAttribute("id"))));
        }
        NodeList images = doc.getElementsByTagName("cms:field");
        for (int i = 0; i < images.getLength(); i++) {
            Element field = (Element) images.item(i);
            if (field.getAttribute("imageurl").startsWith("/")) {
                // image URLs go out absolute, to this server
                field.setAttribute("imageurl", "http://localhost:" + server.getAddress().getPort() + field.getAttribute("imageurl"));
            }
        }
        if ("formularpage".equals(root.getAttribute("type"))) {
            String session = UUID.randomUUID().toString();
            servedForms.put(session, key);
            root.setAttribute("session", session);
        }
        return serialize(root);
    }

    /** The reminder form (content page 1250), each field's value taken from the request's parameter of its name. */
    private String reminderForm(Map<String, String> p) throws Exception {
        Document doc = load("1250");
        NodeList fields = doc.getElementsByTagName("cms:field");
        for (int i = 0; i < fields.getLength(); i++) {
            Element field = (Element) fields.item(i);
            if (p.containsKey(field.getAttribute("name"))) {
                field.setAttribute("value", p.get(field.getAttribute("name")));
            }
        }
        return serialize(doc.getDocumentElement());
    }

    /** The texts of a content page as HTML. */
    private String html(String key) throws Exception {
        Document doc = load(key);
        if (doc == null) {
            return "";
        }
        StringBuilder out = new StringBuilder("<html><body><h1>" + escape(doc.getDocumentElement().getAttribute("title")) + "</h1>");
        NodeList fields = doc.getElementsByTagName("cms:field");
        for (int i = 0; i < fields.getLength(); i++) {
            out.append("<p>").append(fields.item(i).getTextContent()).append("</p>");
        }
        return out.append("</body></html>").toString();
    }

    private Document load(String key) throws Exception {
        File file = new File(contentDir, key.replaceAll("[^A-Za-z0-9_-]", "") + ".xml");
        return key.isEmpty() || !file.isFile() ? null : parse(file);
    }

    private static Document parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    private static String info(String title, String message) {
        return "<cms:webpage xmlns:cms=\"http://gips/cms\" type=\"webpage\" title=\"" + escape(title) + "\"><cms:content>"
                + "<cms:field type=\"infobox\" infotitle=\"" + escape(title) + "\" infomessage=\"" + escape(message)
                + "\">" + escape(message) + "</cms:field></cms:content></cms:webpage>";
    }

    private static String error(String message) {
        return "<cms:webpage xmlns:cms=\"http://gips/cms\" type=\"webpage\"><cms:status success=\"false\"><cms:error msg=\""
                + escape(message) + "\"/></cms:status></cms:webpage>";
    }

    private static String serialize(Node node) throws Exception {
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String sessionOf(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                Matcher m = Pattern.compile(COOKIE + "=\"?([^;\"]+)").matcher(header);
                if (m.find()) {
                    return m.group(1);
                }
            }
        }
        return null;
    }

    private static String jsessionid(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.contains(";jsessionid=") ? path.substring(path.indexOf(";jsessionid=") + 12) : "";
    }

    private static void parseQuery(String query, Map<String, String> into) throws IOException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
    }

    /** Form fields of a multipart body as text; a file part's value is its file name. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> into) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
            if (split > 0 && name.find()) {
                String value = part.substring(split + 4).replaceAll("\r\n$", "");
                into.put(name.group(1), name.group(3) != null ? name.group(3)
                        : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
