/*
 * Stand-in for the roster web service (get_roster.php), which can't be had here: an HTTPS server on
 * 127.0.0.1:443 with its own key (roster.p12, password changeit), whose certificate the app bundles
 * as res/raw/certificate. A POST of phone_number and roster_password answers the JSON array of the
 * numbers in that user's roster on prosody that are registered accounts there, read from prosody's
 * data; an unknown number or a wrong roster password gets 403 and no array.
 * Run: java RosterService.java <prosody data of the host> <accounts file> <key store>
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RosterService {
    /** A top-level entry of a roster file: ["+15551230002"] = { */
    private static final Pattern ROSTER_ITEM = Pattern.compile("(?m)^\\t\\[\"(.+?)\"\\] = \\{");

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args[0]);
        Map<String, String> rosterPasswords = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String[] fields = line.trim().split("\\s+");
            if (!line.startsWith("#") && fields.length == 3) {
                rosterPasswords.put(fields[0], fields[2]);
            }
        }
        char[] storePassword = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, storePassword);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, storePassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/get_roster.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String number = form.get("phone_number");
            int status = 403;
            String body = "error";
            if (number != null && form.get("roster_password") != null && form.get("roster_password").equals(rosterPasswords.get(number))) {
                List<String> registered = new ArrayList<>();
                Path roster = data.resolve("roster").resolve(encode(number) + ".dat");
                if (Files.exists(roster)) {
                    Matcher item = ROSTER_ITEM.matcher(Files.readString(roster));
                    while (item.find()) {
                        if (Files.exists(data.resolve("accounts").resolve(encode(item.group(1)) + ".dat"))) {
                            registered.add("\"" + item.group(1) + "\"");
                        }
                    }
                }
                status = 200;
                body = "[" + String.join(",", registered) + "]";
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        System.out.println("roster service on https://127.0.0.1:443/get_roster.php");
    }

    /** Prosody's file names: each byte but a letter or digit as %xx in lower case. */
    private static String encode(String name) {
        StringBuilder file = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            file.append(Character.isLetterOrDigit(b) ? String.valueOf((char) b) : String.format("%%%02x", b));
        }
        return file.toString();
    }
}
