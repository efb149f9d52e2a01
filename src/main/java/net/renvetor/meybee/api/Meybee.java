/*
 * Declares the provider registry API. Providers are registered by class, either as ready instances
 * or through a ProviderLoader, and are later fetched by class plus extra arguments, with
 * getProvider throwing and findProvider returning an Optional. Static helpers return the singleton
 * stored in MeybeeInstanceHolder and hand out JDK loggers by name.
 */
package net.renvetor.meybee.api;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Logger;

import net.renvetor.meybee.api.exception.ProviderAlreadyRegisteredException;
import net.renvetor.meybee.api.exception.ProviderNotRegisteredException;
import net.renvetor.meybee.api.logger.PrefixedHandler;
import net.renvetor.meybee.api.provider.ProviderLoader;

import org.jetbrains.annotations.NotNull;

public interface Meybee {

    @NotNull
    static Meybee getInstance() {
        // Returns whatever MeybeeInstanceHolder.setMeybee stored, so that call must happen before
        // any caller asks for the instance.
        return MeybeeInstanceHolder.meybee;
    }

    @NotNull
    static Logger getLogger() {
        return Logger.getLogger("meybee");
    }

    @NotNull
    static Logger prefixedLogger(String name) {
        Logger logger = Logger.getLogger(name);
        // Loggers are shared by name, so a later call for the same name adds no second prefix.
        if (Arrays.stream(logger.getHandlers()).noneMatch(PrefixedHandler.class::isInstance)) logger.addHandler(new PrefixedHandler(MessageFormat.format("[{0}] ", name)));
        return logger;
    }

    <P> void registerProvider(@NotNull Class<P> clazz, @NotNull P provider) throws ProviderAlreadyRegisteredException;

    /**
     * Registers the one instance under each listed class, in order. An empty list registers
     * nothing, and an exception stops the loop without undoing the classes already registered.
     */
    default <P> void registerProvider(@NotNull P instance, @NotNull Class<P>... classes) throws ProviderAlreadyRegisteredException {
        for (Class<P> clazz : classes) {
            registerProvider(clazz, instance);
        }
    }

    default <P> void registerProvider(@NotNull P instance) throws ProviderAlreadyRegisteredException {
        // The key is the runtime class, so an instance of a subclass is registered under that
        // subclass and not under any supertype or interface.
        registerProvider((Class<P>) instance.getClass(), instance);
    }

    <P> void registerProviderLoader(@NotNull Class<P> clazz, @NotNull ProviderLoader<P> loader);

    void unregisterProvider(@NotNull Class<?> clazz) throws ProviderNotRegisteredException;

    @NotNull
    <P> P getProvider(@NotNull Class<P> clazz, Object... args) throws ProviderNotRegisteredException;

    @NotNull
    <P> Optional<P> findProvider(@NotNull Class<P> clazz, Object... args);
}
