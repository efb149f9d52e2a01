// Stand-in for the CloudNet v3 channel message event.
package de.dytanic.cloudnet.driver.event.events.channel;

import de.dytanic.cloudnet.common.document.gson.JsonDocument;
import de.dytanic.cloudnet.driver.channel.ChannelMessage;

public class ChannelMessageReceiveEvent {

    private final ChannelMessage channelMessage;
    private ChannelMessage queryResponse;

    public ChannelMessageReceiveEvent(ChannelMessage channelMessage) {
        this.channelMessage = channelMessage;
    }

    public String getChannel() {
        return this.channelMessage.getChannel();
    }

    public String getMessage() {
        return this.channelMessage.getMessage();
    }

    public JsonDocument getData() {
        return this.channelMessage.getJson();
    }

    public ChannelMessage getChannelMessage() {
        return this.channelMessage;
    }

    public ChannelMessage getQueryResponse() {
        return this.queryResponse;
    }

    public void setQueryResponse(ChannelMessage queryResponse) {
        this.queryResponse = queryResponse;
    }
}
