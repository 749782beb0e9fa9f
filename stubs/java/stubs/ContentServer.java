package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's content server, which cannot be had here. It answers the MIDlet's
 * requests ("GET ?item=code,args;") from the catalog kept as files in one folder (stubs/catalog),
 * read again on every request, and records what it is told (recommendations, the SMS list) in
 * {@link #received} and on standard output.
 *
 * <pre>java -cp target/stubs.jar stubs.ContentServer stubs/catalog 8765</pre>
 */
public final class ContentServer {
    private final File catalog;
    private final HttpServer http;
    /** What the clients told the server: "R,number from midpid", "list=..." and "AD_ID=..." lines. */
    public final List<String> received = new ArrayList<String>();

    public ContentServer(File catalog, int port) throws IOException {
        this.catalog = catalog;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(new File(args.length > 0 ? args[0] : "stubs/catalog"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        server.start();
        System.out.println("content server on port " + server.port() + " serving " + server.catalog);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String item = param(query, "item");
            if (item == null) {
                // a plain GET of a catalog file, as the app does for items holding a URL
                serveFile(exchange, exchange.getRequestURI().getPath().replaceFirst("^/files/", ""));
                return;
            }
            String list = param(query, "list");
            if (list != null) {
                record("list=" + list);
            }
            String ad = exchange.getRequestHeaders().getFirst("AD_ID");
            if (ad != null) {
                record("AD_ID=" + ad);
            }
            if (item.endsWith(";")) {
                item = item.substring(0, item.length() - 1);
            }
            answer(exchange, item);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", new byte[0]);
        }
    }

    private void answer(HttpExchange exchange, String item) throws Exception {
        String[] parts = item.split(",", 3);
        String code = parts[0];
        String arg = parts.length > 1 ? parts[1] : "";
        if (code.equals("-1") || code.equals("-2")) {
            serveXml(exchange, new File(catalog, "index.xml"));
        } else if (code.equals("-3")) {
            String updtime = load(new File(catalog, "index.xml")).getElementsByTagName("updtime").item(0)
                    .getAttributes().getNamedItem("val").getNodeValue();
            send(exchange, 200, "text/xml", ("<update><updtime val=\"" + updtime + "\"/></update>").getBytes("UTF-8"));
        } else if (code.equals("-4")) {
            String id = parts.length > 2 ? parts[2] : "";
            serveXml(exchange, new File(catalog, (arg.equals("F") ? "folders/" : "items/") + id + ".xml"));
        } else if (code.equals("-5")) {
            search(exchange, arg, parts.length > 2 ? parts[2] : "");
        } else if (code.equals("T")) {
            ticker(exchange);
        } else if (code.equals("R")) {
            record("R," + arg + " from " + exchange.getRequestHeaders().getFirst("midpid"));
            send(exchange, 200, "text/plain", new byte[0]);
        } else if (code.equals("P")) {
            serveXml(exchange, new File(catalog, "alerts/" + arg + ".xml"));
        } else {
            // -6 splash image, -7 splash sound, H header, B background, -8 icon, -9 image or
            // media, A ad image, C styles: a catalog file by its id
            serveFile(exchange, arg);
        }
    }

    /** Items of the category (a folder's list) whose title holds the text, ignoring case. */
    private void search(HttpExchange exchange, String text, String category) throws Exception {
        StringBuilder out = new StringBuilder("<items>");
        File folder = new File(catalog, "folders/" + category + ".xml");
        if (folder.isFile()) {
            NodeList items = load(folder).getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element e = (Element) items.item(i);
                if (e.getAttribute("title").toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                    out.append(toXml(e));
                }
            }
        }
        send(exchange, 200, "text/xml", out.append("</items>").toString().getBytes("UTF-8"));
    }

    /** The ticker; its newversion only for a client whose "ver" names an older version. */
    private void ticker(HttpExchange exchange) throws Exception {
        Document doc = load(new File(catalog, "ticker.xml"));
        NodeList offers = doc.getElementsByTagName("newversion");
        String ver = exchange.getRequestHeaders().getFirst("ver");
        String client = ver == null ? "" : ver.replaceFirst("^STARM", "");
        for (int i = offers.getLength() - 1; i >= 0; i--) {
            Element offer = (Element) offers.item(i);
            if (compareVersions(client, offer.getAttribute("version")) >= 0) {
                offer.getParentNode().removeChild(offer);
            }
        }
        send(exchange, 200, "text/xml", toXml(doc.getDocumentElement()).getBytes("UTF-8"));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * A catalog document; one whose root is alert goes with the ALERT view header, one whose root
     * is redirect is answered 302 to its location.
     */
    private void serveXml(HttpExchange exchange, File file) throws Exception {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        Element root = load(file).getDocumentElement();
        if (root.getTagName().equals("redirect")) {
            exchange.getResponseHeaders().set("Location", root.getAttribute("location"));
            send(exchange, 302, "text/plain", new byte[0]);
            return;
        }
        if (root.getTagName().equals("alert")) {
            exchange.getResponseHeaders().set("X-2GO-VIEW", "ALERT");
        }
        send(exchange, 200, "text/xml", Files.readAllBytes(file.toPath()));
    }

    private void serveFile(HttpExchange exchange, String id) throws IOException {
        File[] files = new File(catalog, "files").listFiles();
        if (files != null && id.length() > 0) {
            for (File f : files) {
                if (f.getName().equals(id) || f.getName().startsWith(id + ".")) {
                    send(exchange, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
    }

    /** A file name without an extension gets no Content-Type. */
    private static String contentType(String name) {
        if (name.indexOf('.') < 0) {
            return null;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        if (ext.equals("png")) {
            return "image/png";
        } else if (ext.equals("mid")) {
            return "audio/midi";
        } else if (ext.equals("xml")) {
            return "text/xml";
        }
        return "application/octet-stream";
    }

    private synchronized void record(String line) {
        received.add(line);
        System.out.println("content server received: " + line);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String param(String query, String name) throws IOException {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static Document load(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    private static String toXml(Node node) throws Exception {
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }
}
