// Stand-in for the CloudNet v3 command properties.
package de.dytanic.cloudnet.common;

import java.util.HashMap;

public class Properties extends HashMap<String, String> {
}
