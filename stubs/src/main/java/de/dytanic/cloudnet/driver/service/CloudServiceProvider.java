// Stand-in for the CloudNet v3 cloud service provider: the services this node knows.
package de.dytanic.cloudnet.driver.service;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds services in memory by name; a UUID lookup scans them all, giving null on no match.
 */
public class CloudServiceProvider {

    private final Map<String, ServiceInfoSnapshot> services = new ConcurrentHashMap<>();

    public ServiceInfoSnapshot getOrCreateService(String name) {
        return this.services.computeIfAbsent(name, ServiceInfoSnapshot::new);
    }

    public Collection<ServiceInfoSnapshot> getCloudServices() {
        return this.services.values();
    }

    public ServiceInfoSnapshot getCloudServiceByName(String name) {
        return this.services.get(name);
    }

    public ServiceInfoSnapshot getCloudService(UUID uniqueId) {
        return this.services.values().stream().filter(service -> service.getUniqueId().equals(uniqueId)).findFirst().orElse(null);
    }
}
