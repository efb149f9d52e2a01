package net.renvetor.meybee.cloudnet.woominecraft.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The ids of the orders that were handled, posted back to the WooMinecraft REST endpoint.
 */
public class WMCProcessedOrders {

    @SerializedName("processedOrders")
    private List<Integer> processedOrders;

    public void setProcessedOrders(List<Integer> processedOrders) {
        this.processedOrders = processedOrders;
    }
}
