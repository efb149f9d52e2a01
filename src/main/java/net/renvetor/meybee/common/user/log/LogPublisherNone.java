/*
 * Records nothing; each publish call only writes an info log line naming the user, action and
 * context.
 */
package net.renvetor.meybee.common.user.log;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.user.User;

public class LogPublisherNone implements LogPublisher {

    @Override
    public void publish(User user, String action, String context) {
        Meybee.getLogger().info("Not publishing log for " + user.getUniqueId() + ": " + action + "=" + context);
    }
}
