// Stand-in for the CloudNet v3 module task annotation.
package de.dytanic.cloudnet.driver.module;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ModuleTask {
    ModuleLifeCycle event();
}
