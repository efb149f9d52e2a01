package net.renvetor.meybee.api.json;

/**
 * Init a config with the default values
 */
public interface DefaultConfig {
    /**
     * All default values should be set in this method
     */
    void setDefaultValues();
}
