/*
 * Holds the shop connection settings read by WooMinecraft: the site url, the key appended to every
 * request URL, an optional REST base path and the permalink style.
 */
package net.renvetor.meybee.cloudnet.woominecraft;

import net.renvetor.meybee.api.json.Config;
import net.renvetor.meybee.api.json.DefaultConfig;

@Config(filePath = "/home/meybee/woominecraft.json")
public class WooMinecraftConfig implements DefaultConfig {

    private String url;
    private String key;
    private String restBasePath;
    private boolean prettyPermaLinks;

    @Override
    public void setDefaultValues() {
        // restBasePath gets no default, so it stays null and getSiteURL uses the built-in route.
        this.url = "http://localhost";
        this.key = "KEY";
        this.prettyPermaLinks = false;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public String getRestBasePath() {
        return restBasePath;
    }

    public boolean isPrettyPermaLinks() {
        return prettyPermaLinks;
    }

}
