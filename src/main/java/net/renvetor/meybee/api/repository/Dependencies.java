/*
 * Type annotation kept at runtime that holds several Dependency entries, so one type can declare
 * many for reflection.
 */
package net.renvetor.meybee.api.repository;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Dependencies {
    @NotNull Dependency[] value();
}
