/*
 * Polls a WordPress shop's WooMinecraft REST endpoint for pending orders, applies each order's
 * commands to the matching user, and posts the ids of handled orders back. check() drives the
 * cycle through getPendingOrders, the UserRepository lookup, processOrderCommand and
 * sendProcessedOrders, and getSiteURL builds the one URL used for both the GET and the POST.
 */
package net.renvetor.meybee.cloudnet.woominecraft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.protocol.server.PacketServer;
import net.renvetor.meybee.api.protocol.server.PacketServerConnection;
import net.renvetor.meybee.api.protocol.shop.ShopItemProcessedPacket;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.api.user.scope.currency.Wallet;
import net.renvetor.meybee.api.user.scope.publisher.PublisherType;
import net.renvetor.meybee.cloudnet.woominecraft.pojo.Order;
import net.renvetor.meybee.cloudnet.woominecraft.pojo.WMCPojo;
import net.renvetor.meybee.cloudnet.woominecraft.pojo.WMCProcessedOrders;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class WooMinecraft {

    public static final String NL = System.getProperty("line.separator");

    private final WooMinecraftConfig config;
    private final PacketServer packetServer;

    public WooMinecraft(WooMinecraftConfig config, PacketServer packetServer) {
        this.config = config;
        this.packetServer = packetServer;
    }

    /**
     * The key is always appended last: with pretty permalinks the base is the configured url plus
     * /wp-json/wmc/v1/server/, otherwise the index.php rest_route form.
     */
    public URL getSiteURL() throws Exception {
        boolean usePrettyPermalinks = this.config.isPrettyPermaLinks();

        String baseUrl;
        if (usePrettyPermalinks){
            baseUrl = this.config.getUrl() + "/wp-json/wmc/v1/server/";
        }else{
            baseUrl = this.config.getUrl() + "/index.php?rest_route=/wmc/v1/server/";
            String customRestUrl = this.config.getRestBasePath();
            if (customRestUrl != null && !customRestUrl.isEmpty()) {
                // A non-empty restBasePath replaces the whole base, configured url included, but
                // only when pretty permalinks are off; the key is still appended to it.
                baseUrl = customRestUrl;
            }
        }

        String siteUrl = baseUrl + this.config.getKey();

        return new URL(siteUrl);
    }

    public boolean check() throws Exception {
        String pendingOrders = getPendingOrders();

        if (pendingOrders.isEmpty()) {
            return false;
        }

        Gson gson = new GsonBuilder().create();
        WMCPojo wmcPojo = gson.fromJson(pendingOrders, WMCPojo.class);

        List<Order> orderList = wmcPojo.getOrders();

        // A response that carries a data field is treated as an error report and its message is
        // thrown, even if orders were also present.
        if (wmcPojo.getData() != null) {
            throw new Exception(wmcPojo.getMessage());
        }

        if (orderList == null || orderList.isEmpty()) {
            return false;
        }

        Meybee.getLogger().info("Processing " + orderList.size() + " shop orders");

        UserRepository userRepository = Meybee.getInstance().getProvider(UserRepository.class);

        List<Integer> processedOrders = new ArrayList<>();
        for (Order order : orderList) {
            Meybee.getLogger().info("Processing shop order for " + order.getPlayer() + ": " + order.getOrderId());
            // Blocks up to 10 seconds per order; a timeout or failed lookup propagates out of
            // check and stops the whole batch before anything is reported back.
            List<User> users = userRepository.findUsers(order.getPlayer()).get(10, TimeUnit.SECONDS);

            // Orders without a matching user are left out of processedOrders, so the shop keeps
            // them pending and they come back on the next check.
            if (users.isEmpty()) {
                Meybee.getLogger().info("No user found for " + order.getPlayer());
                continue;
            }

            User user = users.get(0);

            for (String command : order.getCommands()) {
                processOrderCommand(user, command);
            }
            // An order id is recorded only after all its commands ran; a command that throws
            // aborts the loop, leaving earlier commands applied but nothing reported.
            processedOrders.add(order.getOrderId());
        }

        if (processedOrders.isEmpty()) {
            return false;
        }

        return sendProcessedOrders(processedOrders);
    }

    private void processOrderCommand(User user, String command) {
        // Commands have the form type:name:amount, e.g. currency:coins:100 splits into currency,
        // coins and 100 and publishes a wallet update of 100 for coins; fewer than three parts or
        // a non-numeric amount throws.
        String[] split = command.split(":");

        if (split[0].equalsIgnoreCase("currency")) {
            int amount = Integer.parseInt(split[2]);
            user.getUserScope(User.WALLET_KEY).publish(PublisherType.DATABASE, Wallet.createUpdate(split[1], amount));

            // Notify spigot servers
            for (PacketServerConnection connection : this.packetServer.findConnectionsByGroup("spigot")) {
                // The amount is forwarded as the original text, not the parsed int.
                connection.sendPacket(new ShopItemProcessedPacket(user.getUniqueId(), split[0], split[1], split[2]));
            }

            return;
        }

        throw new UnsupportedOperationException("Unknown order command: " + command + " for: " + user.getUniqueId());
    }

    private boolean sendProcessedOrders(List<Integer> processedOrders) throws Exception {
        Gson gson = new Gson();

        WMCProcessedOrders wmcProcessedOrders = new WMCProcessedOrders();
        wmcProcessedOrders.setProcessedOrders(processedOrders);

        String orders = gson.toJson(wmcProcessedOrders);

        OkHttpClient client = new OkHttpClient();

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), orders);

        Request request = new Request.Builder()
                .url(this.getSiteURL())
                .post(body)
                .build();

        Response response = client.newCall(request).execute();

        if (null == response.body()) {
            throw new Exception("Received empty response from your server, check connections.");
        }

        WMCPojo wmcPojo = gson.fromJson(response.body().string(), WMCPojo.class);
        // A non-null code in the reply marks a rejected report; its message becomes the exception.
        if (null != wmcPojo.getCode()) {
            throw new Exception(wmcPojo.getMessage());
        }

        return true;
    }

    private String getPendingOrders() throws Exception {
        URL baseURL = this.getSiteURL();

        BufferedReader input;
        try {
            Reader streamReader = new InputStreamReader(baseURL.openStream());
            input = new BufferedReader(streamReader);
        } catch (IOException e) {
            String key = this.config.getKey();
            String msg = e.getMessage();

            if (msg.contains(key)) {
                msg = msg.replace(key, "******");
            }

            // Failing to open the URL yields an empty string, which check treats as nothing to do;
            // errors while reading afterwards still propagate.
            return "";
        }

        StringBuilder buffer = new StringBuilder();
        String line;

        while ((line = input.readLine()) != null) {
            buffer.append(line);
        }

        input.close();

        return buffer.toString();
    }

}
