// Stands in for the celebrity API server that url_get_celeb names, and for the thumb.php photo
// service behind the photo_url it answers, neither of which can be had here. Its data is
// celebs.csv (name,gender,photo file) and the photos/ beside this file.
// Start from the project root: java stubs/celeb-api/CelebApiServer.java <port>
package celebapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;

public final class CelebApiServer {
    /** The path that url_get_celeb names. */
    public static final String GET_CELEB = "/celebadmin/index.php/celeb_api/get_celeb";
    static final Path DIR = Paths.get("stubs", "celeb-api");
    static final Random RANDOM = new Random();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(GET_CELEB, CelebApiServer::getCeleb);
        server.createContext("/celebadmin/thumb.php", CelebApiServer::thumb);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("celebrity API: http://localhost:" + server.getAddress().getPort() + GET_CELEB);
    }

    /** Rows of celebs.csv whose column (1 gender, 2 photo file) equals value. */
    static List<String[]> celebs(int column, String value) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve("celebs.csv"), StandardCharsets.UTF_8)) {
            String[] row = line.split(",");
            if (row.length == 3 && row[column].equals(value)) {
                rows.add(row);
            }
        }
        return rows;
    }

    static void getCeleb(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String[]> rows = celebs(1, String.valueOf(form(body).get("gender")));
        String result = "{}";
        if (!rows.isEmpty()) {
            String[] celeb = rows.get(RANDOM.nextInt(rows.size()));
            String photoUrl = "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/celebadmin/thumb.php?src=" + URLEncoder.encode(celeb[2], "UTF-8");
            result = "{\"celeb\":{\"celeb_name\":" + quote(celeb[0]) + ",\"photo_url\":" + quote(photoUrl) + "}}";
        }
        send(exchange, 200, "application/json", ("{\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** The photo scaled to cover w x h and cropped to it about its centre (zc=1). */
    static void thumb(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String src = String.valueOf(query.get("src"));
        if (celebs(2, src).isEmpty()) {
            send(exchange, 404, "text/plain", ("no photo " + src).getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage photo = ImageIO.read(DIR.resolve("photos").resolve(src).toFile());
        int w = query.containsKey("w") ? Integer.parseInt(query.get("w")) : photo.getWidth();
        int h = query.containsKey("h") ? Integer.parseInt(query.get("h")) : photo.getHeight();
        double scale = Math.max((double) w / photo.getWidth(), (double) h / photo.getHeight());
        int scaledW = (int) Math.ceil(photo.getWidth() * scale);
        int scaledH = (int) Math.ceil(photo.getHeight() * scale);
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(photo, (w - scaledW) / 2, (h - scaledH) / 2, scaledW, scaledH, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
