// Stand-in for the CloudNet v3 driver: holds the node's event manager, messenger, services and
// cloud services.
package de.dytanic.cloudnet.driver;

import de.dytanic.cloudnet.common.registry.IServicesRegistry;
import de.dytanic.cloudnet.driver.channel.Messenger;
import de.dytanic.cloudnet.driver.event.EventManager;
import de.dytanic.cloudnet.driver.service.CloudServiceProvider;

public abstract class CloudNetDriver {

    private static CloudNetDriver instance;

    private final EventManager eventManager = new EventManager();
    private final Messenger messenger = new Messenger(this.eventManager);
    private final IServicesRegistry servicesRegistry = new IServicesRegistry();
    private final CloudServiceProvider cloudServiceProvider = new CloudServiceProvider();

    protected CloudNetDriver() {
        instance = this;
    }

    public static CloudNetDriver getInstance() {
        return instance;
    }

    public EventManager getEventManager() {
        return this.eventManager;
    }

    /**
     * Always CLOUDNET, as on a node; a real driver inside a started service reports WRAPPER.
     */
    public DriverEnvironment getDriverEnvironment() {
        return DriverEnvironment.CLOUDNET;
    }

    public Messenger getMessenger() {
        return this.messenger;
    }

    public IServicesRegistry getServicesRegistry() {
        return this.servicesRegistry;
    }

    public CloudServiceProvider getCloudServiceProvider() {
        return this.cloudServiceProvider;
    }
}
