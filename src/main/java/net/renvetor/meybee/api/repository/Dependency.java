/*
 * Type annotation kept at runtime naming one artifact by group, artifact and version, with the
 * repository element defaulting to "central" when omitted.
 */
package net.renvetor.meybee.api.repository;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Dependency {
    @NotNull String groupId();

    @NotNull String artifactId();

    @NotNull String version();

    @NotNull String repository() default "central";
}
