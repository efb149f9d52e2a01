// Stand-in for the CloudNet v3 event priority; listeners run in this order.
package de.dytanic.cloudnet.driver.event;

public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
