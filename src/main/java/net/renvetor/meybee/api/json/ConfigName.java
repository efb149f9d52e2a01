/*
 * Overrides a field's JSON key; GsonProvider's naming strategy uses value() instead of the field
 * name.
 */
package net.renvetor.meybee.api.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigName {

    String value();
}
