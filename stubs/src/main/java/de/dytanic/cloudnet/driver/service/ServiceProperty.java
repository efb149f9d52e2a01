// Stand-in for the CloudNet v3 service property: a typed key for a service's properties.
package de.dytanic.cloudnet.driver.service;

public class ServiceProperty<T> {
}
