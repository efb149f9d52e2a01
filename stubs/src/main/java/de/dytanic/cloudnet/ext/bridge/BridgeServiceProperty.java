// Stand-in for the CloudNet v3 bridge service properties.
package de.dytanic.cloudnet.ext.bridge;

import de.dytanic.cloudnet.driver.service.ServiceProperty;
import de.dytanic.cloudnet.ext.bridge.player.ServicePlayer;

import java.util.Collection;

public final class BridgeServiceProperty {

    public static final ServiceProperty<Collection<ServicePlayer>> PLAYERS = new ServiceProperty<>();

    private BridgeServiceProperty() {
    }
}
