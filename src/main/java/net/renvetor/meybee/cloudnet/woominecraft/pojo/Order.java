/*
 * Gson-mapped pending order of the WooMinecraft endpoint, filled from the JSON keys player,
 * order_id and commands and only read through getters.
 */
package net.renvetor.meybee.cloudnet.woominecraft.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One pending order of the WooMinecraft REST endpoint.
 */
public class Order {

    @SerializedName("player")
    private String player;

    /**
     * A reply without order_id leaves this at 0.
     */
    @SerializedName("order_id")
    private int orderId;

    @SerializedName("commands")
    private List<String> commands;

    public String getPlayer() {
        return player;
    }

    public int getOrderId() {
        return orderId;
    }

    public List<String> getCommands() {
        return commands;
    }
}
