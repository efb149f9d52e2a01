/*
 * Checks the provider registry that CommonMeybee supplies. Providers can be registered under their
 * own class or an explicit one. Lookups with arguments match through each provider's hasArgs, and
 * duplicate registrations or unmatched lookups throw. Loaders are consulted in registration order,
 * and the provider a loader returns is kept for later lookups. JUnit creates a new test-class
 * instance for every test method, so each test starts with an empty registry held in the field.
 */
package net.renvetor.meybee.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.renvetor.meybee.api.exception.ProviderAlreadyRegisteredException;
import net.renvetor.meybee.api.exception.ProviderNotRegisteredException;
import net.renvetor.meybee.api.provider.Provider;

import org.junit.jupiter.api.Test;

class ProviderRegistryTest {

    /**
     * An empty anonymous subclass is enough to get a registry of its own for this test instance.
     */
    private final CommonMeybee meybee = new CommonMeybee() {
    };

    private record Named(String name) implements Provider {
        @Override
        public boolean hasArgs(Object... args) {
            // A Named matches only when exactly one argument is given and it equals the name. For
            // example, new Named("first") matches ("first") but not () or ("first", "x").
            return args.length == 1 && this.name.equals(args[0]);
        }
    }

    @Test
    void providersAreFoundByClassAndArgs() {
        Named first = new Named("first");
        Named second = new Named("second");
        this.meybee.registerProvider(first, Named.class);
        // Both argument orders, instance then class and class then instance, are accepted.
        this.meybee.registerProvider(Named.class, second);
        // An object that is not a Provider is registered under its own runtime class, String.
        this.meybee.registerProvider("not a provider");

        assertSame(first, this.meybee.getProvider(Named.class));
        assertSame(second, this.meybee.getProvider(Named.class, "second"));
        assertEquals("not a provider", this.meybee.getProvider(String.class));
        // A plain String has no hasArgs to match against, so a lookup with arguments is expected
        // to find nothing.
        assertTrue(this.meybee.findProvider(String.class, "not a provider").isEmpty());
        // The new record equals first by value, so it is refused even though it is a different
        // object.
        assertThrows(ProviderAlreadyRegisteredException.class, () -> this.meybee.registerProvider(Named.class, new Named("first")));
        assertThrows(ProviderNotRegisteredException.class, () -> this.meybee.getProvider(Named.class, "third"));

        // Unregistering by class drops every Named, both first and second.
        this.meybee.unregisterProvider(Named.class);
        assertEquals(Optional.empty(), this.meybee.findProvider(Named.class));
    }

    @Test
    void loadersAreTriedInOrderAndTheirResultKept() {
        // Records which loaders ran and in what order.
        List<String> calls = new ArrayList<>();
        this.meybee.registerProviderLoader(Named.class, args -> {
            calls.add("empty");
            // An empty result passes the lookup on to the next loader.
            return Optional.empty();
        });
        this.meybee.registerProviderLoader(Named.class, args -> {
            calls.add("named");
            return Optional.of(new Named((String) args[0]));
        });

        // No registered Named matches "loaded", so the loaders are asked, using the lookup's
        // arguments.
        Named loaded = this.meybee.getProvider(Named.class, "loaded");
        assertEquals("loaded", loaded.name());
        // The second lookup returns the same object, and the call list below stays at one entry
        // per loader, so the loaded provider was registered.
        assertSame(loaded, this.meybee.getProvider(Named.class, "loaded"));
        assertEquals(List.of("empty", "named"), calls);
    }
}
