/*
 * Pairs a fixed Nick with the UUID of the player holding it, where null means free. reserve and
 * free overwrite that field, and the two getters expose it as an Optional and as a nullable value.
 */
package net.renvetor.meybee.cloudnet.nick;

import java.util.Optional;
import java.util.UUID;

import net.renvetor.meybee.api.user.scope.nick.Nick;

import org.jetbrains.annotations.Nullable;

public class NickListEntry {

  private final Nick nick;
  private UUID reservator;

  public NickListEntry(Nick nick, UUID reservator) {
    this.nick = nick;
    this.reservator = reservator;
  }

  /**
   * Leaves the reservator null, so the entry starts free.
   */
  public NickListEntry(Nick nick) {
    this.nick = nick;
  }

  public Nick getNick() {
    return nick;
  }

  public Optional<UUID> getReservator() {
    return Optional.ofNullable(reservator);
  }

  @Nullable
  public UUID reservator() {
    return reservator;
  }

  public void reserve(UUID reservator) {
    this.reservator = reservator;
  }

  public void free() {
    this.reservator = null;
  }
}
