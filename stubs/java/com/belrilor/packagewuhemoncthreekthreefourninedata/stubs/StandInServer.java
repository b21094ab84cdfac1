// Stand-in for the vendor's web, licence and OTA servers, not the real service: a small HTTP server on a free loopback port that answers the code's requests from the data kept in stubs/server.
package com.belrilor.packagewuhemoncthreekthreefourninedata.stubs;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.AccountActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The requests it answers:
 * <ul>
 * <li>POST /ota/: AccountRequest, DeviceVarsRequest and MedAlertCountRequest against the stored
 * accounts (Header Email and password; errorlevel 0, or 11 for an unknown account);
 * UpdateRequest and FreeProductRequest from the catalogue; SerialNumberRequest,
 * FreeSerialNumberRequest and VoucherSerialRequest are licences: always refused (errorlevel 1,
 * nothing registered).</li>
 * <li>GET /ota/: the reader package, ota/reader.apk.</li>
 * <li>GET /files/&lt;document id&gt;.zip: a product's download, zipped at start from
 * products/&lt;document id&gt;/ with an install.cfg built from its product.properties.</li>
 * <li>GET /conduit/cm.aspx: registration, transfer and trial are licences: always refused
 * (err=5, or err=11 for an unknown account).</li>
 * <li>POST /conduit/gdt.aspx: a CME submittal or tracking upload, recorded under its root
 * element (errorlevel 0; 1 for a document that does not parse).</li>
 * <li>POST /conduit/gdr.aspx: the CME data request; once CME answers of the account were uploaded,
 * its K2GF inbox entry names GET /conduit/cmestate.aspx?em=&lt;email&gt;, which answers the units of
 * those uploads as submitted.</li>
 * <li>GET /mobile/License.aspx and /mobile/Privacy.aspx: the pages in pages/.</li>
 * <li>GET /mobile/PwdReminder.aspx?em=&lt;email&gt;: err=0 and the reminder recorded for a stored
 * account, err=1 for an unknown email.</li>
 * </ul>
 */
public final class StandInServer {

    private final File dataDir;
    private final HttpServer server;
    /** email in lower case -> password, customer id, MedAlert count */
    private final Map<String, String[]> accounts = new HashMap<>();
    /** document id -> catalogue entry, with the computed filesize and devicesize */
    private final Map<String, Properties> products = new TreeMap<>();
    private final Map<String, byte[]> zips = new HashMap<>();
    private final Map<String, List<String>> uploads = Collections.synchronizedMap(new HashMap<>());
    private final List<String> reminders = Collections.synchronizedList(new ArrayList<>());

    /** Starts a server on the data in stubs/server. */
    public static StandInServer start() throws IOException {
        return new StandInServer(new File("stubs/server"));
    }

    private StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String line : Files.readAllLines(new File(dataDir, "accounts.txt").toPath())) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4 && !fields[0].startsWith("#")) {
                accounts.put(fields[0].toLowerCase(), Arrays.copyOfRange(fields, 1, 4));
            }
        }
        File[] dirs = new File(dataDir, "products").listFiles();
        for (File dir : dirs) {
            Properties entry = new Properties();
            try (InputStream in = new FileInputStream(new File(dir, "product.properties"))) {
                entry.load(in);
            }
            products.put(dir.getName(), entry);
            zips.put(dir.getName(), zip(dir, entry));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port the server listens on */
    public String getAddress() {
        return InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Points the web, stat and OTA server settings of the application state at this server. */
    public void pointAt(ApplicationState state) {
        state.setGlobalString(AbstractController.KEY_WEBSERVER, getAddress());
        state.setGlobalString(AbstractController.KEY_STAT_SERVER, getAddress());
        state.setGlobalString(Controller.KEY_OMNIO_OTA_SERVER, "http://" + getAddress());
    }

    /** The documents uploaded to gdt.aspx whose root element is root, oldest first. */
    public List<String> getUploads(String root) {
        List<String> list = uploads.get(root);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** The emails a password reminder was sent to. */
    public List<String> getReminders() {
        return new ArrayList<>(reminders);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        boolean post = "POST".equals(exchange.getRequestMethod());
        byte[] reply = null;
        if (post && path.equals("/ota/")) {
            Element request = parseXml(body);
            reply = (request == null) ? null : ota(request);
        } else if (path.equals("/ota/")) {
            reply = Files.readAllBytes(new File(dataDir, "ota/reader.apk").toPath());
        } else if (path.startsWith("/files/") && path.endsWith(".zip")) {
            reply = zips.get(path.substring(7, path.length() - 4));
        } else if (path.equals("/conduit/cm.aspx")) {
            // serial numbers, trials and transfers are licences: refused
            reply = text(findAccount(query.get("em"), query.get("passwd")) == null ? "err=11" : "err=5");
        } else if (post && path.equals("/conduit/gdt.aspx")) {
            Element upload = parseXml(body);
            if (upload != null) {
                uploads.computeIfAbsent(upload.getTagName(), k -> new ArrayList<>())
                        .add(new String(body, StandardCharsets.UTF_8));
            }
            reply = xml("Result", errorLevel(upload == null ? 1 : 0));
        } else if (post && path.equals("/conduit/gdr.aspx") && parseXml(body) != null) {
            String email = text(parseXml(body), "Email");
            reply = xml("DataResponse", submittedUnits(email).isEmpty() ? "" : "  <InData>\n"
                    + "    <creatorID>K2GF</creatorID>\n    <url>/conduit/cmestate.aspx?em="
                    + URLEncoder.encode(email, StandardCharsets.UTF_8) + "</url>\n  </InData>\n");
        } else if (path.equals("/conduit/cmestate.aspx")) {
            StringBuilder sb = new StringBuilder();
            for (String id : submittedUnits(query.get("em"))) {
                element(sb, "submitted", id);
            }
            reply = xml("statechanged", sb.toString());
        } else if (path.startsWith("/mobile/") && new File(dataDir, "pages" + path.substring(7)).isFile()) {
            // the licence agreement and privacy notice pages that the app's dialogs show
            reply = Files.readAllBytes(new File(dataDir, "pages" + path.substring(7)).toPath());
        } else if (path.equals(AccountActivity.URL_FORGOTPASSWORD)) {
            // forgot password, as ForgotPasswordActivty asks: GET ?em=<email>, answered err=0 for a
            // stored account (the reminder is recorded) and err=1 for an unknown email
            String email = query.get("em");
            boolean known = email != null && accounts.containsKey(email.toLowerCase());
            if (known) {
                reminders.add(email);
            }
            reply = text(known ? "err=0" : "err=1");
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    private byte[] ota(Element request) {
        String name = request.getTagName();
        String[] account = findAccount(text(request, "Email"), text(request, "password"));
        StringBuilder sb = new StringBuilder();
        switch (name) {
            case "AccountRequest":
                sb.append(errorLevel(account == null ? 11 : 0));
                break;
            case "DeviceVarsRequest":
                sb.append(errorLevel(account == null ? 11 : 0));
                if (account != null) {
                    sb.append("  <K000>\n");
                    element(sb, "CustomerID", account[1]);
                    sb.append("  </K000>\n");
                }
                break;
            case "MedAlertCountRequest":
                sb.append(errorLevel(account == null ? 11 : 0));
                if (account != null) {
                    element(sb, "count", account[2]);
                }
                break;
            case "UpdateRequest":
                NodeList requested = request.getElementsByTagName("Product");
                for (int i = 0; i < requested.getLength(); i++) {
                    Element product = (Element) requested.item(i);
                    String id = text(product, "creatorID") + text(product, "typeID");
                    if (products.containsKey(id)) {
                        product(sb, id, products.get(id));
                    }
                }
                break;
            case "FreeProductRequest":
                for (Map.Entry<String, Properties> entry : products.entrySet()) {
                    if (Boolean.parseBoolean(entry.getValue().getProperty("free"))) {
                        sb.append("  <Product>\n");
                        element(sb, "creatorID", entry.getKey().substring(0, 4));
                        element(sb, "typeID", entry.getKey().substring(4));
                        element(sb, "date", entry.getValue().getProperty("date"));
                        element(sb, "tagline", entry.getValue().getProperty("tagline"));
                        sb.append("  </Product>\n");
                    }
                }
                break;
            case "SerialNumberRequest":
            case "FreeSerialNumberRequest":
            case "VoucherSerialRequest":
                // licences: refused
                sb.append(errorLevel(1));
                break;
            default:
                return null;
        }
        return xml(name.replace("Request", "Response"), sb.toString());
    }

    private void product(StringBuilder sb, String id, Properties entry) {
        sb.append("  <Product>\n");
        element(sb, "creatorID", id.substring(0, 4));
        element(sb, "typeID", id.substring(4));
        element(sb, "version", entry.getProperty("version"));
        element(sb, "date", entry.getProperty("date"));
        element(sb, "tagline", entry.getProperty("tagline"));
        sb.append("  <subset>\n");
        element(sb, "description", entry.getProperty("description"));
        element(sb, "server", getAddress());
        element(sb, "file", "/files/" + id + ".zip");
        element(sb, "filesize", entry.getProperty("filesize"));
        element(sb, "devicesize", entry.getProperty("devicesize"));
        element(sb, "name", entry.getProperty("name"));
        for (String member : entry.getProperty("group", "").split(",")) {
            if (member.length() == 8) {
                sb.append("  <group>\n");
                element(sb, "creatorID", member.substring(0, 4));
                element(sb, "typeID", member.substring(4));
                sb.append("  </group>\n");
            }
        }
        sb.append("  </subset>\n  </Product>\n");
    }

    /** The ids of the CME units that the uploads of the account's answers hold. */
    private List<String> submittedUnits(String email) {
        List<String> ids = new ArrayList<>();
        for (String upload : getUploads("CMEResponses")) {
            Element root = parseXml(upload.getBytes(StandardCharsets.UTF_8));
            if (text(root, "Email").equalsIgnoreCase(email)) {
                NodeList units = root.getElementsByTagName("unit");
                for (int i = 0; i < units.getLength(); i++) {
                    ids.add(((Element) units.item(i)).getAttribute("id"));
                }
            }
        }
        return ids;
    }

    private String[] findAccount(String email, String password) {
        String[] account = (email == null) ? null : accounts.get(email.toLowerCase());
        return (account != null && account[0].equals(password)) ? account : null;
    }

    /**
     * Zips install.cfg, built from the entry, and the other files of the product's folder; notes
     * the zip's size and the unpacked size in the entry.
     */
    private static byte[] zip(File dir, Properties entry) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int deviceSize = 0;
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            byte[] cfg = installCfg(dir.getName(), entry);
            zip.putNextEntry(new ZipEntry("install.cfg"));
            zip.write(cfg);
            deviceSize += cfg.length;
            File[] files = dir.listFiles();
            Arrays.sort(files);
            for (File file : files) {
                if (!file.getName().equals("product.properties")) {
                    byte[] data = Files.readAllBytes(file.toPath());
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(data);
                    deviceSize += data.length;
                }
            }
        }
        entry.setProperty("filesize", String.valueOf(out.size()));
        entry.setProperty("devicesize", String.valueOf(deviceSize));
        return out.toByteArray();
    }

    /**
     * A version 1 install.cfg as the title reader reads it: little-endian ints, fixed 4-byte ids
     * and length-prefixed strings.
     */
    private static byte[] installCfg(String docId, Properties entry) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, 1);
        writeChars(out, docId.substring(0, 4), 4);
        writeInt(out, 0);
        writeChars(out, docId.substring(4), 4);
        writeChars(out, entry.getProperty("category", ""), 4);
        writeInt(out, 0);
        for (String s : new String[] {docId.toLowerCase(), "", entry.getProperty("description")}) {
            writeInt(out, s.length());
            writeChars(out, s, s.length());
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >> (8 * i));
        }
    }

    private static void writeChars(ByteArrayOutputStream out, String s, int size) {
        byte[] bytes = Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), size);
        out.write(bytes, 0, size);
    }

    /** The root element of an XML document, or null when it does not parse. */
    private static Element parseXml(byte[] body) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String errorLevel(int level) {
        return "  <errorlevel>" + level + "</errorlevel>\n";
    }

    private static void element(StringBuilder sb, String tag, String value) {
        if (value != null) {
            sb.append("    <").append(tag).append(">");
            sb.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            sb.append("</").append(tag).append(">\n");
        }
    }

    private static byte[] xml(String root, String content) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + root + ">\n" + content + "</" + root + ">\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
