/*
 * Keeps a registry of service providers keyed by class, with loaders consulted when no stored
 * instance fits, and sets up the default providers and user-scope publishers. getProvider returns
 * a registered instance or falls through to loadProvider, which caches whatever a loader produces
 * in the same map, so later calls find it directly. The protected register methods are for
 * subclasses to call.
 */
package net.renvetor.meybee.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.database.DatabaseProvider;
import net.renvetor.meybee.api.exception.ProviderAlreadyRegisteredException;
import net.renvetor.meybee.api.exception.ProviderNotRegisteredException;
import net.renvetor.meybee.api.i18n.LanguageRepository;
import net.renvetor.meybee.api.json.GsonProvider;
import net.renvetor.meybee.api.provider.Provider;
import net.renvetor.meybee.api.provider.ProviderLoader;
import net.renvetor.meybee.api.stats.StatsRepository;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.limit.RateLimitPublisher;
import net.renvetor.meybee.api.user.limit.RateLimiter;
import net.renvetor.meybee.api.user.scope.UserScopeKey;
import net.renvetor.meybee.api.user.scope.currency.WalletPublisher;
import net.renvetor.meybee.api.user.scope.publisher.cache.CloudCachePublisher;
import net.renvetor.meybee.common.database.HikariDatabaseProvider;
import net.renvetor.meybee.common.i18n.PropertiesLanguageRepository;
import net.renvetor.meybee.common.stats.DatabaseStatsRepository;
import net.renvetor.meybee.common.user.scope.LanguagePublisher;
import net.renvetor.meybee.common.user.scope.LuckPermsGroupPublisher;
import net.renvetor.meybee.common.user.scope.NickPublisher;

import org.jetbrains.annotations.NotNull;

public abstract class CommonMeybee implements Meybee {

    /**
     * Every instance registered or loaded per class, in insertion order; index 0 is what an
     * argument-less getProvider returns.
     */
    private final Map<Class<?>, List<Object>> providers = new ConcurrentHashMap<>();
    /**
     * Loaders per class, tried in registration order when no stored instance fits.
     */
    private final Map<Class<?>, List<ProviderLoader<?>>> loaders = new ConcurrentHashMap<>();

    protected void registerDefaultProviders() throws Exception {
        File meybeeFile = new File("meybee");

        registerProvider(GsonProvider.class, new GsonProvider());

        // Databases are loaded before the provider is registered, so getProvider does not hand it
        // out before loadDatabases has run.
        DatabaseProvider databaseProvider = new HikariDatabaseProvider(new File(meybeeFile, "database"));
        databaseProvider.loadDatabases();
        registerProvider(DatabaseProvider.class, databaseProvider);

        registerProvider(LanguageRepository.class, new PropertiesLanguageRepository(new File("/home/meybee/i18n")));
        registerProvider(StatsRepository.class, new DatabaseStatsRepository());
    }

    protected void registerDefaultPublishers() {
        UserScopeKey.addDefaultPublisher(User.LANGUAGE_KEY, new LanguagePublisher("global"));
        UserScopeKey.addDefaultPublisher(User.GROUP_KEY, new LuckPermsGroupPublisher());
        UserScopeKey.addDefaultPublisher(User.NICK_KEY, new NickPublisher());
        UserScopeKey.addDefaultPublisher(User.WALLET_KEY, new WalletPublisher());
        UserScopeKey.addDefaultPublisher(RateLimiter.SCOPE_KEY, new RateLimitPublisher());
    }

    protected void registerCloudPublishers() {
        UserScopeKey.addDefaultPublisher(User.LANGUAGE_KEY, new CloudCachePublisher());
        UserScopeKey.addDefaultPublisher(User.NICK_KEY, new CloudCachePublisher(true, false, true));
    }

    @Override
    public <P> void registerProvider(@NotNull Class<P> clazz, @NotNull P instance) throws ProviderAlreadyRegisteredException {
        List<Object> objects = this.providers.computeIfAbsent(clazz, k -> new ArrayList<>());

        // Duplicates are judged by equals on the list, so the same instance twice under one class
        // throws, while it may be registered under different classes.
        if (objects.contains(instance)) {
            throw new ProviderAlreadyRegisteredException("class=" + clazz.getName() + " & instance=" + instance);
        }

        objects.add(instance);
    }

    @Override
    public <P> void registerProviderLoader(@NotNull Class<P> clazz, @NotNull ProviderLoader<P> loader) {
        this.loaders.computeIfAbsent(clazz, aClass -> new ArrayList<>()).add(loader);
    }

    @Override
    public void unregisterProvider(@NotNull Class<?> clazz) throws ProviderNotRegisteredException {
        // Drops every instance of the class at once but keeps its loaders, so the next getProvider
        // can load a new one.
        this.providers.remove(clazz);
    }

    @Override
    public @NotNull <P> P getProvider(@NotNull Class<P> clazz, Object... args) throws ProviderNotRegisteredException {
        List<Object> objects = this.providers.get(clazz);
        if (objects == null || objects.isEmpty()) {
            return loadProvider(clazz, args);
        }

        // Without arguments the first registered instance wins, even if it is not a Provider.
        if (args.length == 0) {
            //noinspection unchecked
            return (P) objects.get(0);
        }

        for (Object object : objects) {
            // Stored objects that do not implement Provider can only be returned by an
            // argument-less call.
            if (object instanceof Provider provider) {
                if (!provider.hasArgs(args)) {
                    continue;
                }

                //noinspection unchecked
                return (P) object;
            }
        }

        // No stored instance accepts these args, e.g. one instance registered for args x and a
        // request for y, so a loader is asked and its result is appended.
        return loadProvider(clazz, args);
    }

    @SuppressWarnings("unchecked")
    private @NotNull <P> P loadProvider(Class<P> clazz, Object... args) {
        List<ProviderLoader<?>> loaders = this.loaders.get(clazz);
        // A class with neither instances nor loaders fails here with the requested args in the
        // exception.
        if (loaders == null) {
            throw new ProviderNotRegisteredException(clazz, args);
        }

        for (ProviderLoader<?> loader : loaders) {
            Optional<?> optional = loader.load(args);
            // The first loader returning a value wins; later loaders are not called.
            if (optional.isPresent()) {
                P provider = (P) optional.get();
                this.providers.computeIfAbsent(clazz, aClass -> new ArrayList<>()).add(provider);
                return provider;
            }
        }

        throw new ProviderNotRegisteredException(clazz, args);
    }

    @Override
    public @NotNull <P> Optional<P> findProvider(@NotNull Class<P> clazz, Object... args) {
        try {
            // Only the not-registered case becomes empty; other exceptions from getProvider or
            // loaders still propagate.
            return Optional.of(getProvider(clazz, args));
        } catch (ProviderNotRegisteredException ignored) {
            return Optional.empty();
        }
    }

}
