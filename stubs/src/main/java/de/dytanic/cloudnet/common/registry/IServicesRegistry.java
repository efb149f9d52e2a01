// Stand-in for the CloudNet v3 services registry: the first service registered for a type.
package de.dytanic.cloudnet.common.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IServicesRegistry {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public <T> void registerService(Class<T> clazz, T service) {
        this.services.putIfAbsent(clazz, service);
    }

    public <T> T getFirstService(Class<T> clazz) {
        return clazz.cast(this.services.get(clazz));
    }
}
