// Stand-in for the CloudNet v3 module base class.
package de.dytanic.cloudnet.driver.module.driver;

public abstract class DriverModule {
}
