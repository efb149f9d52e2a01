package net.renvetor.meybee.cloudnet.woominecraft.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A reply of the WooMinecraft REST endpoint: pending orders, or an error with code, message and
 * data.
 */
public class WMCPojo {

    @SerializedName("code")
    private String code;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private Object data;

    @SerializedName("orders")
    private List<Order> orders;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public List<Order> getOrders() {
        return orders;
    }
}
