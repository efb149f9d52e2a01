package net.renvetor.meybee.api.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class for loading from JSON by GsonProvider. The class needs a no-argument constructor.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Config {
    /**
     * Define the path to the file
     * 
     * @return the path; a leading "*&#47;" stands for the meybee config directory and ".json" is appended if missing
     */
    String filePath();
}
