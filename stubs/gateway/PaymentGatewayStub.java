// Stand-in for the payment gateway that the SDK's card page calls (its "PaymentGateway" URL),
// which can't be had here. JDK only; listens on 127.0.0.1. Start:
//   java stubs/gateway/PaymentGatewayStub.java <port> <merchant password>
// It answers the card page's requests, query or form body, by TransactionType (SOPTR, SOPCard,
// SOPTR2) with JSON, checks each request's HashValue and keeps the cards it tokenises in memory.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentGatewayStub {

    private final String password;
    private final HttpServer server;
    /** Tokenised cards: CardNo, CardHolder and CardExp (MMYYYY, as the card page sends it). */
    private final Map<String, Map<String, String>> cards = new ConcurrentHashMap<>();

    public PaymentGatewayStub(int port, String password) throws IOException {
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PaymentGatewayStub stub = new PaymentGatewayStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("Payment gateway stand-in at " + stub.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/payment.aspx";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = parseQuery(exchange.getRequestURI().getRawQuery());
        request.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        byte[] body = json(answer(request)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, String> answer(Map<String, String> request) {
        String type = String.valueOf(request.get("TransactionType"));
        String[] hashKeys;
        switch (type) {
            case "SOPTR":
                hashKeys = new String[]{"ServiceID", "PaymentID", "CustIP"};
                break;
            case "SOPCard":
                hashKeys = new String[]{"ServiceID", "CustEmail", "CustPhone", "Token", "DateTime"};
                break;
            case "SOPTR2":
                hashKeys = new String[]{"ServiceID", "PaymentID", "CustEmail", "CustPhone", "Token", "CustIP"};
                break;
            default:
                return error("Unknown TransactionType " + type);
        }
        StringBuilder hashInput = new StringBuilder(password);
        for (String key : hashKeys) {
            hashInput.append(request.get(key));
        }
        if (!sha256(hashInput.toString()).equals(request.get("HashValue"))) {
            return error("Invalid HashValue");
        }

        Map<String, String> result = new LinkedHashMap<>();
        result.put("ErrStatus", "0");
        if (type.equals("SOPTR")) {
            Map<String, String> card = new HashMap<>();
            for (String key : new String[]{"CardNo", "CardHolder", "CardExp"}) {
                card.put(key, request.get(key));
            }
            result.put("SOP_Token", issueToken(card));
            return result;
        }

        Map<String, String> card = cards.get(String.valueOf(request.get("Token")));
        if (card == null) {
            return error("Unknown Token");
        }
        if (type.equals("SOPTR2")) {
            result.put("SOP_Token", issueToken(card));
            return result;
        }
        String cardNo = card.get("CardNo");
        String cardExp = card.get("CardExp");
        result.put("CardNoMask", cardNo.substring(0, 6) + "XXXXXX" + cardNo.substring(cardNo.length() - 4));
        result.put("CardHolder", card.get("CardHolder"));
        result.put("CardExp", cardExp.substring(2) + cardExp.substring(0, 2));
        result.put("CardType", cardNo.startsWith("4") ? "V" : "M");
        result.put("TokenType", request.get("TokenType"));
        result.put("Token", request.get("Token"));
        return result;
    }

    private String issueToken(Map<String, String> card) {
        String token = UUID.randomUUID().toString().replace("-", "");
        cards.put(token, card);
        return token;
    }

    private static Map<String, String> error(String message) {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("ErrStatus", "1");
        result.put("ErrDesc", message);
        return result;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String sha256(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(Map<String, String> fields) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (out.length() > 1) {
                out.append(',');
            }
            out.append(quote(field.getKey())).append(':').append(quote(field.getValue()));
        }
        return out.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(text).toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
