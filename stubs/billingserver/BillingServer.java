/*
 * Reads appId, secret, bundle id and API URL from the config file, and each catalog entry into
 * products keyed by sku, then binds an HTTP server to that URL's host and port. A request under
 * /api/v1/purchase/ must be a POST whose JSON carries the matching appId, appSecret and bundleId,
 * else code 2; malformed JSON also gives 2, and every reply is HTTP 200 with the code in the body.
 * The path after that prefix picks the action: create_flow stores an order in state 1 with
 * acknowledgeStage 0 and returns Base64 pay parameters (an ALIPAY order string or WXPAY JSON)
 * signed by SHA-256 over text plus secret. markPaid moves an order to state 2, query lists an
 * account's paid unacknowledged orders, finish_transaction sets acknowledgeStage 1, and unknown
 * actions give 6. The maps are touched only inside synchronized methods.
 */
package billingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's billing server (a billing service, not rebuilt): a small HTTP server on
 * loopback that speaks the protocol of com.misaza.sdk.billings.api.internal. Products and orders
 * live in memory; orders stay unpaid until markPaid, which only a test's (or the example's) own
 * call makes.
 */
public class BillingServer {
    private static final int OK = 0;
    private static final int REQUEST_NOT_VALID = 2;
    private static final int DATA_NOT_FOUND = 6;

    private final String appId;
    private final String appSecret;
    private final String bundleId;
    private final HttpServer server;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private JSONObject lastCreateFlowRequest;
    private String lastOrderId;

    /**
     * Takes the app's settings and products from the SDK config and catalog files.
     */
    public BillingServer(String configFile, String productsFile) throws IOException, JSONException {
        JSONObject config = new JSONObject(Files.readString(Paths.get(configFile)));
        appId = config.getString("gamesdk.appid");
        appSecret = config.getString("gamesdk.appsecret");
        bundleId = config.getString("gamesdk.bundleid");
        JSONArray catalog = new JSONObject(Files.readString(Paths.get(productsFile))).getJSONArray("products");
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject product = catalog.getJSONObject(i);
            putProduct(product.getString("sku"), product.getString("productType"), product.getString("productId"),
                    product.getString("price"), product.getLong("priceCents"), product.getString("currency"));
        }
        URL apiUrl = new URL(config.getString("gamesdk.apiurl"));
        server = HttpServer.create(new InetSocketAddress(apiUrl.getHost(), apiUrl.getPort()), 0);
        server.createContext("/api/v1/purchase/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        BillingServer server = new BillingServer("src/main/assets/ingame-sdk-config.json",
                "src/main/assets/ingame-iap-products.json");
        server.start();
        System.out.println("billing server stand-in listening on " + server.server.getAddress());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void putProduct(String sku, String productType, String title, String price, long priceCents, String currency) throws JSONException {
        products.put(sku, new JSONObject().put("sku", sku).put("productType", productType).put("title", title)
                .put("price", price).put("priceCents", priceCents).put("currency", currency));
    }

    public synchronized void removeProduct(String sku) {
        products.remove(sku);
    }

    /**
     * Marks an order paid, as the pay service's notice would.
     */
    public synchronized void markPaid(String orderId) throws JSONException {
        JSONObject purchase = orders.get(orderId);
        purchase.put("purchaseState", 2);
        purchase.put("payTradeNo", "T" + System.currentTimeMillis());
    }

    public synchronized String getLastOrderId() {
        return lastOrderId;
    }

    public synchronized JSONObject getLastCreateFlowRequest() {
        return lastCreateFlowRequest;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String action = exchange.getRequestURI().getPath().substring("/api/v1/purchase/".length());
            if (!"POST".equals(exchange.getRequestMethod()) || !appId.equals(request.optString("appId"))
                    || !appSecret.equals(request.optString("appSecret")) || !bundleId.equals(request.optString("bundleId"))) {
                reply = code(REQUEST_NOT_VALID);
            } else {
                reply = answer(action, request);
            }
        } catch (JSONException e) {
            reply = new JSONObject(Map.of("code", REQUEST_NOT_VALID));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String action, JSONObject request) throws JSONException {
        switch (action) {
            case "products":
                return code(OK).put("productDetails", new JSONArray(products.values()));
            case "create_flow":
                return createFlow(request);
            case "details": {
                JSONObject purchase = orders.get(request.optString("orderId"));
                return purchase == null ? code(DATA_NOT_FOUND) : code(OK).put("purchases", new JSONArray().put(purchase));
            }
            case "query": {
                JSONArray purchases = new JSONArray();
                for (JSONObject purchase : orders.values()) {
                    if (purchase.getString("accountIdentifier").equals(request.optString("accountIdentifier"))
                            && purchase.getInt("purchaseState") == 2 && purchase.getInt("acknowledgeStage") == 0) {
                        purchases.put(purchase);
                    }
                }
                return code(OK).put("purchases", purchases);
            }
            case "finish_transaction": {
                String token = request.optString("purchaseToken");
                for (JSONObject purchase : orders.values()) {
                    if (purchase.getString("purchaseToken").equals(token) && purchase.getInt("purchaseState") == 2) {
                        purchase.put("acknowledgeStage", 1);
                        return code(OK).put("purchaseToken", token).put("purchases", purchase);
                    }
                }
                return code(DATA_NOT_FOUND);
            }
            default:
                return code(DATA_NOT_FOUND);
        }
    }

    private JSONObject createFlow(JSONObject request) throws JSONException {
        lastCreateFlowRequest = request;
        String payMethod = request.optString("payMethod");
        String account = request.optString("accountIdentifier");
        if (account.isEmpty() || !(payMethod.equals("ALIPAY") || payMethod.equals("WXPAY"))) {
            return code(REQUEST_NOT_VALID);
        }
        JSONObject product = products.get(request.optString("sku"));
        if (product == null) {
            return code(DATA_NOT_FOUND);
        }
        String orderId = "O" + UUID.randomUUID().toString().replace("-", "");
        String token = UUID.randomUUID().toString();
        String amount = String.format("%d.%02d", product.getLong("priceCents") / 100, product.getLong("priceCents") % 100);
        String params;
        if (payMethod.equals("ALIPAY")) {
            String order = "app_id=" + appId + "&method=alipay.trade.app.pay&out_trade_no=" + orderId
                    + "&total_amount=" + amount + "&subject=" + product.getString("title");
            params = order + "&sign=" + sign(order);
        } else {
            JSONObject pay = new JSONObject().put("appid", appId).put("partnerid", bundleId)
                    .put("prepayid", "wx" + orderId).put("noncestr", token.replace("-", ""))
                    .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            params = pay.put("sign", sign(pay.toString())).toString();
        }
        JSONObject purchase = new JSONObject().put("sku", product.getString("sku")).put("appId", appId)
                .put("bundleId", bundleId).put("orderId", orderId).put("purchaseToken", token)
                .put("purchaseState", 1).put("acknowledgeStage", 0).put("accountIdentifier", account)
                .put("payMethod", payMethod).put("payTradeNo", "").put("startTimeMillis", System.currentTimeMillis())
                .put("signature", sign(orderId + token));
        orders.put(orderId, purchase);
        lastOrderId = orderId;
        JSONObject order = new JSONObject().put("appId", appId).put("bundleId", bundleId)
                .put("sku", product.getString("sku")).put("user", account).put("price", product.getString("price"))
                .put("currency", product.getString("currency")).put("priceCents", product.getLong("priceCents"))
                .put("payMethod", payMethod).put("orderId", orderId).put("purchaseToken", token)
                .put("orderParams", Base64.getEncoder().encodeToString(params.getBytes(StandardCharsets.UTF_8)));
        return code(OK).put("order", order);
    }

    /**
     * SHA-256 of the text and the app secret, as hex.
     */
    private String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((text + appSecret).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject code(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }
}
