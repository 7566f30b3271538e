package com.norrivex;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.FlowListener;
import com.norrivex.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Shared by the tests: the web app deployed from src/main/webapp in an embedded Jetty, a browser
 * with a cookie session, uploads of the sample flow through the flow listener, and SQL queries.
 */
public class TestSupport {

    private static Server server;
    private static String base;

    /** The configuration the web app reads, as Properties. */
    public static Properties config() throws Exception {
        Properties props = new Properties();
        try (InputStream in = TestSupport.class.getClassLoader().getResourceAsStream("flowbuilder.properties")) {
            props.load(in);
        }
        return props;
    }

    public static synchronized String webApp() throws Exception {
        if (server == null) {
            server = new Server(0);
            org.eclipse.jetty.webapp.Configuration.ClassList.setServerDefault(server)
                .addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
            WebAppContext context = new WebAppContext("src/main/webapp", "/");
            context.setParentLoaderPriority(true);
            server.setHandler(context);
            server.start();
            base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
        }
        return base;
    }

    /**
     * Uploads flows/Sample.xml under the external id extId through a FlowListener run over a
     * temporary listen folder, with the given X.properties text and the text replacements given
     * as pairs (what, with); returns the flow id.
     */
    public static int upload(String extId, String properties, String... replacements) throws Exception {
        File dir = Files.createTempDirectory("listen").toFile();
        writeFlow(dir, extId, properties, replacements);
        listen(dir);
        if (dir.list().length != 0) {
            throw new IllegalStateException("the listener left the uploaded files in " + dir);
        }
        return Integer.parseInt(query("select flowid from fb_FlowDefinition where flowexternalid = ?", extId));
    }

    /** Writes X.xml (the sample flow with the replacements) and X.properties into dir. */
    public static void writeFlow(File dir, String extId, String properties, String... replacements) throws Exception {
        String xml = new String(Files.readAllBytes(new File("flows/Sample.xml").toPath()), StandardCharsets.UTF_8)
            .replace("ID=\"Sample\"", "ID=\"" + extId + "\"");
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(new File(dir, extId + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, extId + ".properties").toPath(), properties.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs a FlowListener of the web app's configuration over dir for two passes. */
    public static void listen(File dir) throws Exception {
        Properties props = config();
        props.setProperty("flowlistener.listenpath", dir.getPath());
        props.setProperty("flowlistener.endinterval", "1");
        props.setProperty("flowlistener.interval", "10");
        FlowListener listener = new FlowListener(new Configuration(props), new Log(new ByteArrayOutputStream()));
        listener.start();
        listener.join();
    }

    public static int uploadSample(String extId) throws Exception {
        return upload(extId, "flow.validfromdate=01/01/2020 00:00\n");
    }

    /** The first column of the first row, or null. */
    public static String query(String sql, Object... params) throws Exception {
        return run(sql, false, params);
    }

    public static void update(String sql, Object... params) throws Exception {
        run(sql, true, params);
    }

    private static String run(String sql, boolean update, Object... params) throws Exception {
        Properties cfg = config();
        try (Connection con = DriverManager.getConnection(cfg.getProperty("db.url"), cfg.getProperty("db.user"), cfg.getProperty("db.pwd"));
             PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            if (update) {
                ps.executeUpdate();
                return null;
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A browser session: its own cookies, following redirects. */
    public static class Browser {
        private final CookieManager cookies = new CookieManager();
        public String url;
        public String contentType;
        public byte[] bytes;

        public String page = "";

        /** The hidden requestno of the last page. */
        public String requestNo() {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)<input[^>]*requestno[^>]*value=\"(\\d+)\"|(?i)<input[^>]*value=\"(\\d+)\"[^>]*requestno").matcher(page);
            if (!m.find()) {
                throw new IllegalStateException("no requestno in " + page);
            }
            return m.group(1) != null ? m.group(1) : m.group(2);
        }

        /** Posts the form of the last page with its requestno and the given name/value pairs. */
        public String submit(String path, String... pairs) throws Exception {
            String[] all = new String[pairs.length + 2];
            all[0] = "requestno";
            all[1] = requestNo();
            System.arraycopy(pairs, 0, all, 2, pairs.length);
            return post(path, all);
        }

        /** Opens the flow list, the flow's start page, and starts a session titled Test. */
        public String startSession(int flowId) throws Exception {
            get("");
            get("StartSession?flowId=" + flowId);
            return submit("StartSession", "title", "Test");
        }

        public String get(String path) throws Exception {
            return request(path, null);
        }

        /** Posts name/value pairs given in turn. */
        public String post(String path, String... pairs) throws Exception {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < pairs.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            return request(path, form.toString());
        }

        private String request(String path, String form) throws Exception {
            CookieHandler.setDefault(cookies);
            HttpURLConnection con = (HttpURLConnection) new URL(path.startsWith("http") ? path : webApp() + path).openConnection();
            if (form != null) {
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            url = con.getURL().toString();
            contentType = con.getContentType();
            bytes = body.toByteArray();
            page = new String(bytes, StandardCharsets.UTF_8);
            return page;
        }
    }
}
