/*
 * Lets a value write itself into a JsonDocument and merge a received one into itself.
 */
package net.renvetor.meybee.api.user.scope.publisher.cache;

import de.dytanic.cloudnet.common.document.gson.JsonDocument;

public interface CloudCacheJson {
  JsonDocument createDocument();

  void receiveDocument(JsonDocument document);
}
