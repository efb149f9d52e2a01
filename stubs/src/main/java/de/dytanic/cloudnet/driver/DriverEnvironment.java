// Stand-in for the CloudNet v3 driver environment.
package de.dytanic.cloudnet.driver;

public enum DriverEnvironment {
    CLOUDNET,
    WRAPPER
}
