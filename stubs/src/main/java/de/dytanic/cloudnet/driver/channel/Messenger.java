// Stand-in for the CloudNet v3 messenger: delivers channel messages to this node's listeners.
package de.dytanic.cloudnet.driver.channel;

import de.dytanic.cloudnet.common.concurrent.ITask;
import de.dytanic.cloudnet.common.document.gson.JsonDocument;
import de.dytanic.cloudnet.driver.event.EventManager;
import de.dytanic.cloudnet.driver.event.events.channel.ChannelMessageReceiveEvent;

public class Messenger {

    private final EventManager eventManager;

    public Messenger(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    public void sendChannelMessage(String channel, String message, JsonDocument data) {
        // Listeners run on the calling thread before this returns; CloudNet sends the message over
        // the network instead.
        this.eventManager.callEvent(new ChannelMessageReceiveEvent(ChannelMessage.builder().channel(channel).message(message).json(data).build()));
    }

    /**
     * Completes with the response a listener set, and fails when none did.
     */
    public ITask<ChannelMessage> sendSingleChannelMessageQueryAsync(ChannelMessage channelMessage) {
        ITask<ChannelMessage> task = new ITask<>();
        ChannelMessage response = this.eventManager.callEvent(new ChannelMessageReceiveEvent(channelMessage)).getQueryResponse();
        if (response == null) {
            task.fail(new IllegalStateException("No response to " + channelMessage.getMessage()));
        } else {
            task.complete(response);
        }
        return task;
    }
}
