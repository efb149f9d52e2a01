// Stand-in for the CloudNet v3 module life cycle.
package de.dytanic.cloudnet.driver.module;

public enum ModuleLifeCycle {
    LOADED,
    STARTED
}
