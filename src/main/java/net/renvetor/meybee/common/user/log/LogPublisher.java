/*
 * Contract for recording a user action with its context text.
 */
package net.renvetor.meybee.common.user.log;

import net.renvetor.meybee.api.user.User;

public interface LogPublisher {

    void publish(User user, String action, String context);

}
