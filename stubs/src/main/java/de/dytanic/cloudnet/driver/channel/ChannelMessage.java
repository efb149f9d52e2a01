// Stand-in for the CloudNet v3 channel message.
package de.dytanic.cloudnet.driver.channel;

import de.dytanic.cloudnet.common.document.gson.JsonDocument;

public class ChannelMessage {

    private final String channel;
    private final String message;
    private final JsonDocument json;

    private ChannelMessage(String channel, String message, JsonDocument json) {
        this.channel = channel;
        this.message = message;
        this.json = json;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * This node is the only receiver, so a response goes back to it.
     */
    public static Builder buildResponseFor(ChannelMessage request) {
        return builder();
    }

    public String getChannel() {
        return this.channel;
    }

    public String getMessage() {
        return this.message;
    }

    public JsonDocument getJson() {
        return this.json;
    }

    public static class Builder {
        private String channel;
        private String message;
        private JsonDocument json = new JsonDocument();

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder json(JsonDocument json) {
            this.json = json;
            return this;
        }

        /**
         * Sets no target, since delivery here stays on this node anyway; CloudNet addresses the
         * message to every node.
         */
        public Builder targetNodes() {
            return this;
        }

        public ChannelMessage build() {
            return new ChannelMessage(this.channel, this.message, this.json);
        }
    }
}
