// Stand-in for the CloudNet v3 service snapshot: a named service with its properties.
package de.dytanic.cloudnet.driver.service;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceInfoSnapshot {

    private final UUID uniqueId = UUID.randomUUID();
    private final String name;
    private final Map<ServiceProperty<?>, Object> properties = new ConcurrentHashMap<>();

    public ServiceInfoSnapshot(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getProperty(ServiceProperty<T> property) {
        // Gives the stored object itself, so changing it changes the service; CloudNet decodes a
        // new copy from the JSON properties.
        return Optional.ofNullable((T) this.properties.get(property));
    }

    public <T> void setProperty(ServiceProperty<T> property, T value) {
        this.properties.put(property, value);
    }

    public UUID getUniqueId() {
        return this.uniqueId;
    }

    public String getName() {
        return this.name;
    }
}
