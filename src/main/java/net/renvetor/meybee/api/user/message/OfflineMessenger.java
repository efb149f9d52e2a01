/*
 * Sends a typed message with string arguments to a player by UUID.
 */
package net.renvetor.meybee.api.user.message;

import java.util.UUID;

public interface OfflineMessenger {

    void sendMessage(UUID uniqueId, String type, String... args);

}
