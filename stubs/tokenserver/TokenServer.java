/*
 * Stand-in for the token validation server that the app asks about each scanned token. The real
 * server belongs to the game and is not rebuilt here: this small HTTPS server lets the app's code
 * run. It answers a GET of a tag's URL (?uid=<tag id>&code=<token id>&rnd=<random>) with
 * {"status":{"result":...,"tokenid":...,"extramessage":...}}, worked out from what it has seen:
 * a request lacking uid, code or rnd gets 404; a tag asked about with another token id than before
 * gets "failure"; a random already seen for the tag gets "scan-again"; anything else is "approved"
 * and its random is remembered. With admin=... the answer also carries "LastUsed", the tag's last
 * marked use ("" if none); with use=... as well, an approved request marks now as that use.
 *
 * Alone:  java stubs/tokenserver/TokenServer.java PORT KEYSTORE PASSWORD
 */
package tokenserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TokenServer {
    private final HttpsServer server;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> tokenOfTag = new HashMap<>();
    private final Map<String, Set<String>> randomsOfTag = new HashMap<>();
    private final Map<String, String> lastUseOfTag = new HashMap<>();

    /** Serves HTTPS on localhost at port (0 for a free one) with the key in keyStore. */
    public TokenServer(int port, String keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // the default provider: under Robolectric that is Conscrypt, and the client's TLS too
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Every URL asked for so far, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The tag's last marked use, as the answers carry it, or null if it was never marked. */
    public synchronized String lastUse(String tag) {
        return lastUseOfTag.get(tag);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String reply;
        synchronized (this) {
            requests.add("https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
            reply = answer(params);
        }
        byte[] body = (reply == null ? "Not Found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The JSON answer to one request, or null for 404. */
    private String answer(Map<String, String> params) {
        String tag = params.get("uid");
        String token = params.get("code");
        String random = params.get("rnd");
        if (tag == null || token == null || random == null) {
            return null;
        }
        String known = tokenOfTag.putIfAbsent(tag, token);
        Set<String> randoms = randomsOfTag.computeIfAbsent(tag, t -> new HashSet<>());
        String result;
        String message;
        if (known != null && !known.equals(token)) {
            result = "failure";
            message = "This tag belongs to another token";
        } else if (!randoms.add(random)) {
            result = "scan-again";
            message = "This record was seen before";
        } else {
            result = "approved";
            message = "";
        }
        String lastUsedField = "";
        if (params.containsKey("admin")) {
            lastUsedField = ",\"LastUsed\":\"" + lastUseOfTag.getOrDefault(tag, "") + "\"";
            if (params.containsKey("use") && result.equals("approved")) {
                SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                lastUseOfTag.put(tag, format.format(new Date()));
            }
        }
        return "{\"status\":{\"result\":\"" + result + "\",\"tokenid\":\"" + token
                + "\",\"extramessage\":\"" + message + "\"" + lastUsedField + "}}";
    }

    public static void main(String[] args) throws Exception {
        TokenServer server = new TokenServer(Integer.parseInt(args[0]), args[1], args[2].toCharArray());
        System.out.println("Token server stand-in on https://localhost:" + server.port() + "/");
    }
}
