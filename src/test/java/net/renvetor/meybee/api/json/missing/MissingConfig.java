package net.renvetor.meybee.api.json.missing;

import net.renvetor.meybee.api.json.Config;

/**
 * A config without defaults whose file is never written, so preloading its package fails.
 */
@Config(filePath = "*/helper-missing")
public class MissingConfig {
}
