/*
 * Keeps the user repository in step with proxy logins and disconnects reported through CloudNet's
 * bridge events. A successful login registers the user and sets its name, and a disconnect
 * unregisters that uuid again.
 */
package net.renvetor.meybee.cloudnet.user;

import de.dytanic.cloudnet.driver.event.EventListener;
import de.dytanic.cloudnet.driver.event.EventPriority;
import de.dytanic.cloudnet.ext.bridge.event.BridgeProxyPlayerDisconnectEvent;
import de.dytanic.cloudnet.ext.bridge.event.BridgeProxyPlayerLoginSuccessEvent;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.user.UserRepository;

public class UserListener {

    @EventListener(priority = EventPriority.LOW)
    public void onLogin(BridgeProxyPlayerLoginSuccessEvent event) {
        // The cast requires the registered UserRepository provider to be a CloudNetUserRepository,
        // because registerOnlineUser exists only there; any other provider makes this throw
        // ClassCastException.
        CloudNetUserRepository repository = (CloudNetUserRepository) Meybee.getInstance().getProvider(UserRepository.class);
        repository.registerOnlineUser(event.getNetworkConnectionInfo());
    }

    @EventListener(priority = EventPriority.HIGH)
    public void onQuit(BridgeProxyPlayerDisconnectEvent event) {
        UserRepository repository = Meybee.getInstance().getProvider(UserRepository.class);
        // Removal goes by uuid alone, taken from the same connection info that login used.
        repository.unregisterUser(event.getNetworkConnectionInfo().getUniqueId());
    }
}
