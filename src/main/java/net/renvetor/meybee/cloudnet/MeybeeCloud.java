/*
 * Cloud-side Meybee instance. Its boot registers the default providers, the cloud publishers and a
 * wallet publisher, then two player target resolvers.
 */
package net.renvetor.meybee.cloudnet;

import net.renvetor.meybee.api.protocol.atarget.PlayerTargetResolver;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.scope.UserScopeKey;
import net.renvetor.meybee.api.user.scope.currency.WalletPublisher;
import net.renvetor.meybee.cloudnet.protocol.server.CloudNetPlayerProxyTargetResolver;
import net.renvetor.meybee.cloudnet.protocol.server.CloudNetPlayerServerTargetResolver;
import net.renvetor.meybee.common.CommonMeybee;

public class MeybeeCloud extends CommonMeybee {

    public void boot() {
        // Any failure in these three steps is printed and swallowed, so the resolver registration
        // below still runs.
        try {
            registerDefaultProviders();
            registerCloudPublishers();
            UserScopeKey.addDefaultPublisher(User.WALLET_KEY, new WalletPublisher());
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Both resolvers are registered under the same PlayerTargetResolver key.
        this.registerProvider(PlayerTargetResolver.class, new CloudNetPlayerProxyTargetResolver());
        this.registerProvider(PlayerTargetResolver.class, new CloudNetPlayerServerTargetResolver());
    }
}
