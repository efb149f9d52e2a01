/*
 * Marks a field that the provider's Gson neither writes to nor reads from config files.
 */
package net.renvetor.meybee.api.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigIgnored {
}
