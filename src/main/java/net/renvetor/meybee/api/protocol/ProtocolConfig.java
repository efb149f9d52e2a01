/*
 * Loaded configuration for the protocol connection. The defaults are localhost,
 * PacketRegistry.DEFAULT_PORT and no scheme.
 */
package net.renvetor.meybee.api.protocol;

import net.renvetor.meybee.api.json.Config;
import net.renvetor.meybee.api.json.DefaultConfig;

@Config(filePath = "*/protocol")
public class ProtocolConfig implements DefaultConfig {
  private String host;
  private int port;
  private String protocol;

  @Override
  public void setDefaultValues() {
    host = "localhost";
    port = PacketRegistry.DEFAULT_PORT;
    protocol = null;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String formatUrl() {
    if (protocol == null) throw new IllegalStateException("Protocol is not set");
    return protocol + "://" + host + ":" + port;
  }
}
