/*
 * Lets a provider registered for a currency key take over publishing that currency's drained
 * difference instead of the database.
 */
package net.renvetor.meybee.api.user.scope.currency;

import net.renvetor.meybee.api.provider.Provider;
import net.renvetor.meybee.api.user.User;

import org.jetbrains.annotations.NotNull;

public interface CurrencyPublishDelegator extends Provider {

    void delegate(@NotNull User user, @NotNull Currency currency, int valueDiff);

}
