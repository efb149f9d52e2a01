// Stand-in for the REST endpoint of a WooMinecraft shop (a WordPress plug-in): serves the pending
// orders of a JSON file for its key and drops the orders that are reported as processed.
// Run: java -cp stubs/target/meybee-stubs-1.0.0.jar woominecraft.ShopServer <port> <key> <orders.json>
// The orders file holds a JSON array: [{"player": "Alice", "order_id": 1, "commands": ["currency:coins:100"]}]
package woominecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public class ShopServer {

    private static final String ROUTE = "/wmc/v1/server/";

    private final HttpServer server;
    private final String key;
    private final Path ordersFile;

    public ShopServer(int port, String key, Path ordersFile) throws IOException {
        this.key = key;
        this.ordersFile = ordersFile;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public static void main(String[] args) throws IOException {
        ShopServer shop = new ShopServer(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("Shop stand-in on http://127.0.0.1:" + shop.getPort());
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
    }

    /**
     * Both URL forms: /wp-json/wmc/v1/server/KEY and /index.php?rest_route=/wmc/v1/server/KEY.
     * An error goes out with status 200 too, so that the client reads its body.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String route = path.startsWith("/wp-json/") ? path.substring("/wp-json".length())
                : query != null && query.startsWith("rest_route=") ? query.substring("rest_route=".length()) : "";
        JsonObject reply = new JsonObject();
        if (!route.equals(ROUTE + this.key)) {
            reply.addProperty("code", "woo_minecraft_invalid_key");
            reply.addProperty("message", "Invalid key or route");
            JsonObject data = new JsonObject();
            data.addProperty("status", 401);
            reply.add("data", data);
        } else if (exchange.getRequestMethod().equals("POST")) {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            Set<Integer> processed = new HashSet<>();
            body.getAsJsonArray("processedOrders").forEach(id -> processed.add(id.getAsInt()));
            JsonArray pending = new JsonArray();
            for (JsonElement order : this.readOrders()) {
                if (!processed.contains(order.getAsJsonObject().get("order_id").getAsInt())) pending.add(order);
            }
            Files.writeString(this.ordersFile, pending.toString());
            reply.addProperty("success", true);
        } else {
            reply.add("orders", this.readOrders());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonArray readOrders() throws IOException {
        return JsonParser.parseString(Files.readString(this.ordersFile)).getAsJsonArray();
    }
}
