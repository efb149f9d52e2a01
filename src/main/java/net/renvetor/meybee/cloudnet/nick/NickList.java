/*
 * Contract for a shared nick pool keyed by player UUID: reserve and free, delete by name returning
 * the former holder, read all entries, and reload from storage.
 */
package net.renvetor.meybee.cloudnet.nick;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.renvetor.meybee.api.user.scope.nick.Nick;

public interface NickList {

  Nick reserveNick(UUID player);

  void freeNick(UUID player);

  Optional<UUID> deleteNick(String name);

  List<NickListEntry> entries();

  void refresh();

}
