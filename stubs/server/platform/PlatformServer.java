// Stand-in for the platform's sign-in and payment server, which is not rebuilt here: a plain HTTP
// server on 127.0.0.1 with its state in memory, started in the same JVM by whoever runs the library
// (the tests). Each answer is computed from the request and that state. It knows one app (id and
// api key) and the items that item() sets up. It answers unpaid: an account has no coins until a
// test's own addCoins() gives it some.
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PlatformServer {
    private static class Account {
        final String password = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        int coins;
        final List<String> bought = new ArrayList<>();
    }

    private static class LoginRequest {
        String type;
        String password;
        boolean done;
    }

    private static class Order {
        String oid;
        Account account;
        String itemcode;
        boolean paid;
    }

    private final String appId;
    private final String apiKey;
    private final Map<String, Account> byPassword = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Account> byTarget = new HashMap<>();
    private final Map<String, LoginRequest> requests = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Integer> prices = new HashMap<>();
    private final Map<String, String> productIds = new HashMap<>();
    private final Set<String> usedPurchaseTokens = new HashSet<>();
    private int lastId;

    private PlatformServer(int appId, String apiKey) {
        this.appId = String.valueOf(appId);
        this.apiKey = apiKey;
    }

    public static PlatformServer start(int port, int appId, String apiKey) throws IOException {
        PlatformServer platform = new PlatformServer(appId, apiKey);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", platform::handle);
        http.start();
        return platform;
    }

    /** Sells an item for this many coins, or on Google Play as productId. */
    public synchronized PlatformServer item(String itemcode, int price, String productId) {
        prices.put(itemcode, price);
        productIds.put(itemcode, productId);
        return this;
    }

    public synchronized void addCoins(String token, int coins) {
        byToken.get(token).coins += coins;
    }

    /** The item codes paid for by the account with this token. */
    public synchronized List<String> bought(String token) {
        return new ArrayList<>(byToken.get(token).bought);
    }

    /** The password of the account that a login target (a bound account) leads to, or null. */
    public synchronized String password(String target) {
        Account account = byTarget.get(target);
        return account == null ? null : account.password;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body;
        synchronized (this) {
            if (path.equals("login_page.php")) {
                body = loginPage(parse(exchange.getRequestURI().getRawQuery()));
            } else {
                Map<String, String> in = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Map<String, String> out = signed(in) ? api(path, in) : error("1", "bad signature");
                body = out == null ? null : json(out);
            }
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, String> api(String path, Map<String, String> in) {
        Map<String, String> out = new HashMap<>();
        Account account = byToken.get(in.get("token"));
        Order order = orders.get(in.get("oid"));
        switch (path) {
            case "login_anno":
                account = "".equals(in.get("password")) ? newAccount() : byPassword.get(in.get("password"));
                if (account == null) return error("2", "unknown password");
                out.put("password", account.password);
                out.put("token", account.token);
                return out;
            case "login_request":
                LoginRequest request = new LoginRequest();
                request.type = in.get("type");
                if ("2".equals(request.type)) {
                    if (!byPassword.containsKey(in.get("password"))) return error("2", "unknown password");
                    request.password = in.get("password");
                } else if (!"1".equals(request.type)) {
                    return error("3", "unknown type");
                }
                out.put("id", newId());
                requests.put(out.get("id"), request);
                return out;
            case "login_result":
                request = requests.get(in.get("login_request_id"));
                if (request == null || !request.done) return error("4", "login not completed");
                out.put("password", request.password);
                return out;
            case "getitem_ingame":
            case "getitem_google":
                if (account == null || !prices.containsKey(in.get("itemcode"))) return error("5", "unknown token or item");
                order = new Order();
                order.account = account;
                order.itemcode = in.get("itemcode");
                order.oid = newId();
                orders.put(order.oid, order);
                out.put("oid", order.oid);
                out.put("itemcode", order.itemcode);
                out.put("price", String.valueOf(prices.get(order.itemcode)));
                out.put("productId", productIds.get(order.itemcode));
                return out;
            case "payment_ingame":
                if (order == null || order.account != account || order.paid) return error("6", "unknown order");
                if (account.coins < prices.get(order.itemcode)) return error("13", "not enough coins");
                account.coins -= prices.get(order.itemcode);
                out.put("coins", String.valueOf(account.coins));
                return pay(order, out);
            case "payment_google":
                if (order == null || order.account != account || order.paid) return error("6", "unknown order");
                if (!productIds.get(order.itemcode).equals(in.get("productId")) || !usedPurchaseTokens.add(in.get("purchaseToken"))) {
                    return error("7", "purchase does not pay this order");
                }
                return pay(order, out);
            case "payment_google_consume":
                String itemcode = in.get("itemcode");
                String productId = productIds.get(itemcode);
                if (account == null || productId == null || !productId.equals(in.get("productId")) || !usedPurchaseTokens.add(in.get("purchaseToken"))) {
                    return error("7", "purchase not valid");
                }
                account.bought.add(itemcode);
                out.put("purchaseToken", in.get("purchaseToken"));
                return out;
            default:
                return null;
        }
    }

    /** What the browser opens from the login screen: completes login request i through target. */
    private String loginPage(Map<String, String> in) {
        LoginRequest request = requests.get(in.get("i"));
        String target = in.get("target");
        if (request == null || request.done || target == null) return null;
        if (request.type.equals("2")) {
            byTarget.put(target, byPassword.get(request.password));
        } else {
            if (!byTarget.containsKey(target)) byTarget.put(target, newAccount());
            request.password = byTarget.get(target).password;
        }
        request.done = true;
        return "<html><body>" + (request.type.equals("2") ? "Bound" : "Logged in") + ": return to the game.</body></html>";
    }

    private Map<String, String> pay(Order order, Map<String, String> out) {
        order.paid = true;
        order.account.bought.add(order.itemcode);
        out.put("oid", order.oid);
        return out;
    }

    private Account newAccount() {
        Account account = new Account();
        byPassword.put(account.password, account);
        byToken.put(account.token, account);
        return account;
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    private static Map<String, String> error(String code, String description) {
        Map<String, String> out = new HashMap<>();
        out.put("error", code);
        out.put("error_dsc", description);
        return out;
    }

    /** The app id must be this app's, and "sign" the HMAC-SHA256 of its key over the other fields. */
    private boolean signed(Map<String, String> in) {
        TreeMap<String, String> fields = new TreeMap<>(in);
        String sign = fields.remove("sign");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return appId.equals(in.get("appid")) && hex.toString().equals(sign);
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form == null || form.isEmpty()) return fields;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static String json(Map<String, String> out) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : out.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append('"').append(field.getKey()).append("\":\"")
                    .append(field.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }
}
