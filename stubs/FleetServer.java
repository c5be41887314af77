/*
 * STAND-IN, not part of the MIDlet. The servers that the MIDlet talks to can't be had here: the
 * server list, the fleet server's /reports/mgr3/*.jsp and Google's static map service. This one
 * small HTTP server on 127.0.0.1 takes their place: the MIDlet's JVM uses it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so every host that the code names reaches it.
 * It answers from the data file (stubs/fleet.txt); the map image is a blank picture of the size and
 * format asked for, since the real one needs a renderer. It prints each request it serves.
 *
 * Run: java stubs/FleetServer.java [port, default 8089] [data file, default stubs/fleet.txt]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class FleetServer {
    static final List<String[]> records = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String data = args.length > 1 ? args[1] : "stubs/fleet.txt";
        for (String line : Files.readAllLines(Paths.get(data), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) records.add(line.trim().split("\\|"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", FleetServer::handle);
        server.start();
        System.out.println("FleetServer listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").split(":")[0];
        String path = uri.getPath();
        String[] in = readFields(ex);
        System.out.println(ex.getRequestMethod() + " " + host + path
                + (uri.getRawQuery() != null ? "?" + URLDecoder.decode(uri.getRawQuery(), StandardCharsets.UTF_8) : "")
                + (in.length > 0 ? " " + String.join(",", in) : ""));
        System.out.flush();
        byte[] body;
        String type = "text/plain; charset=UTF-8";
        if (path.endsWith("/staticmap")) {
            String format = query(uri, "format", "png");
            body = blankImage(query(uri, "size", "256x256"), format);
            type = "image/" + format;
        } else if (path.endsWith("/server_mobile.xml")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<servers>\n");
            for (String[] s : of("server")) xml.append("  <server name=\"").append(s[1]).append("\">").append(s[2]).append("</server>\n");
            body = xml.append("</servers>\n").toString().getBytes(StandardCharsets.UTF_8);
            type = "text/xml; charset=UTF-8";
        } else if (find("serve", host) == null || !path.startsWith("/reports/mgr3/")) {
            ex.sendResponseHeaders(502, -1); // not open: as a proxy that can't reach the host
            ex.close();
            return;
        } else {
            body = reply(path.substring("/reports/mgr3/".length()), in).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // the pages write their reply as it comes, so it goes chunked, with no length (0 asks for that)
        ex.sendResponseHeaders(200, path.startsWith("/reports/") ? 0 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The fleet server's answer; in: the UTF fields that the MIDlet posted, in its order. */
    static String reply(String page, String[] in) {
        if (page.equals("lookupVhcMap.jsp") || page.equals("lookupVhc.jsp") || page.equals("lookupVhcPlayBack.jsp")) {
            String[] account = find("personal", field(in, 0));
            if (account == null || !account[2].equals(field(in, 1))) return "failure";
            String[] v = find("vehicle", account[1]);
            if (page.equals("lookupVhc.jsp")) return v[7] + "&" + v[8];
            if (page.equals("lookupVhcPlayBack.jsp")) return track(v[1], field(in, 2), field(in, 3));
            return v[1] + "&" + v[4] + "#" + v[6] + "@" + v[3] + "^" + v[5] + "$" + v[9];
        }
        String[] account = find("account", field(in, 0));
        if (account == null || !account[2].equals(field(in, 1))) return "failure";
        StringBuilder list = new StringBuilder();
        if (page.equals("lookupGroup.jsp")) {
            for (String[] g : of("group")) if (g[1].equals(account[1])) list.append(g[2]).append('&');
            return list.toString();
        }
        String group = field(in, 2);
        boolean own = false;
        for (String[] g : of("group")) own |= g[1].equals(account[1]) && g[2].equals(group);
        if (!own) return "failure";
        if (page.equals("lookupGroupVhc.jsp")) {
            for (String[] v : of("vehicle")) if (v[2].equals(group)) list.append(v[1]).append('&');
            return list.toString();
        }
        String[] v = find("vehicle", field(in, 3));
        if (v == null || !v[2].equals(group)) return "failure";
        switch (page) {
            case "lookupGroupVhcInfo.jsp":
                return v[1] + "&" + v[4] + "&" + v[6] + "&" + v[3] + "&" + v[5] + "&" + v[9] + "&";
            case "lookupGroupVhcInfoMap.jsp":
                return v[7] + "&" + v[8];
            case "lookupGroupVhcInfoMapPlayBack.jsp":
                return track(v[1], field(in, 4), field(in, 5));
            default:
                return "failure";
        }
    }

    /** The track points of a plate from start to end (times compare as yyyy-MM-dd HH:mm:ss text). */
    static String track(String plate, String start, String end) {
        StringBuilder path = new StringBuilder();
        for (String[] t : of("track")) {
            if (t[1].equals(plate) && t[2].compareTo(start) >= 0 && t[2].compareTo(end) <= 0) {
                path.append('|').append(t[3]).append(',').append(t[4]);
            }
        }
        return path.length() == 0 ? "" : "color:0x0000ffff" + path;
    }

    static List<String[]> of(String kind) {
        List<String[]> found = new ArrayList<>();
        for (String[] r : records) if (r[0].equals(kind)) found.add(r);
        return found;
    }

    static String[] find(String kind, String key) {
        for (String[] r : of(kind)) if (r[1].equals(key)) return r;
        return null;
    }

    static String field(String[] in, int i) {
        return i < in.length ? in[i] : "";
    }

    static String[] readFields(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(raw));
        List<String> fields = new ArrayList<>();
        while (in.available() > 0) fields.add(in.readUTF());
        return fields.toArray(new String[0]);
    }

    static String query(URI uri, String name, String otherwise) {
        if (uri.getRawQuery() == null) return otherwise;
        for (String pair : uri.getRawQuery().split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return otherwise;
    }

    static byte[] blankImage(String size, String format) throws IOException {
        String[] wh = size.split("x");
        BufferedImage img = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEEEEEE));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
