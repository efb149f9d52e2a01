/*
 * Keeps an in-memory list of nick entries loaded from the "nick" database and hands them out to
 * players. The constructor schedules refresh every ten minutes, starting at once. Each refresh
 * runs on the database executor and rebuilds the whole list from nicks left-joined with
 * active_nicks, so in-memory reservations are replaced by what the tables hold. reserveNick,
 * freeNick, deleteNick and the rebuild in refresh each hold one ReentrantLock while touching
 * entries.
 */
package net.renvetor.meybee.cloudnet.nick;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.database.Database;
import net.renvetor.meybee.api.database.DatabaseProvider;
import net.renvetor.meybee.api.future.Futures;
import net.renvetor.meybee.api.user.scope.nick.Nick;
import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;

public class NickListDatabase implements NickList {

  private final Database database;
  /**
   * Handed to callers as-is by entries(); within this class, it is only changed while the lock is
   * held.
   */
  private final List<NickListEntry> entries = new ArrayList<>();
  private final Lock lock = new ReentrantLock();
  private final Random random = new Random();

  public NickListDatabase() {
    database = Meybee.getInstance().getProvider(DatabaseProvider.class).getDatabase("nick");
    // The initial delay of 0 queues the first load at construction. Until that load finishes, the
    // list is empty and reserveNick throws.
    Futures.scheduledExecutor().scheduleAtFixedRate(this::refresh, 0, 10, TimeUnit.MINUTES);
  }

  @Override
  public void refresh() {
    // The query runs on the database executor, so refresh returns before the list is rebuilt.
    database.getExecutor().execute(() -> {
      try (Connection connection = database.getConnection();
          PreparedStatement select = connection.prepareStatement(
              "SELECT nicks.uuid, nicks.name, nicks.skin_value, nicks.skin_signature, active_nicks.player FROM `nicks` LEFT JOIN active_nicks ON active_nicks.nick_uuid=nicks.uuid;"
          )) {
        ResultSet resultSet = select.executeQuery();
        try {
          // The lock is taken only after the query has run, so it covers just the clear and
          // rebuild. Other locked methods therefore never see a half-filled list.
          lock.lock();
          entries.clear();
          while (resultSet.next()) {
            UUID uuid = UUID.fromString(resultSet.getString("uuid"));
            String name = resultSet.getString("name");
            String skinValue = resultSet.getString("skin_value");
            String skinSignature = resultSet.getString("skin_signature");
            Nick nick = new Nick(uuid, name, null, new PlayerTexture(skinValue, skinSignature));
            String reservatorString;
            UUID reservator = null;
            // nicks without an active_nicks row are unreserved
            if ((reservatorString = resultSet.getString("player")) != null) {
              // Because of the LEFT JOIN, a nick with several active_nicks rows produces one entry
              // per row.
              reservator = UUID.fromString(reservatorString);
            }
            entries.add(new NickListEntry(nick, reservator));
          }
        } finally {
          lock.unlock();
        }
      } catch (SQLException e) {
        Meybee.getLogger().log(Level.WARNING, "Error refreshing nick list", e);
      }
    });
  }

  @Override
  public Nick reserveNick(UUID player) {
    // Any nick the player already holds is released before choosing, so one player never holds two
    // nicks through this method. The released nick is a candidate again.
    freeNick(player);
    try {
      lock.lock();
      List<NickListEntry> unreserved = new ArrayList<>();
      for (NickListEntry candidate : entries) {
        if (!candidate.getReservator().isPresent()) {
          unreserved.add(candidate);
        }
      }
      if (unreserved.isEmpty()) {
        // An empty pool surfaces to the caller as an IllegalStateException.
        throw new IllegalStateException("No unreserved nick available");
      }
      // pick a random unreserved entry
      NickListEntry entry = unreserved.get(random.nextInt(unreserved.size()));
      entry.reserve(player);
      return entry.getNick();
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void freeNick(UUID player) {
    System.out.println("free nick for " + player);
    try {
      lock.lock();
      for (NickListEntry entry : entries) {
        // player.equals(null) is false, so free entries are skipped; a null player throws
        // NullPointerException here.
        if (!player.equals(entry.reservator())) {
          continue;
        }
        System.out.println("found nick entry for " + player + ": " + entry.getNick().getName());
        entry.free();
        // Stops at the first match, so only one entry is freed per call.
        break;
      }
    } finally {
      lock.unlock();
    }
  }

  @Override
  public Optional<UUID> deleteNick(String name) {
    try {
      lock.lock();
      NickListEntry entryToDelete = null;
      for (NickListEntry entry : entries) {
        // Case-insensitive first match, so "Steve" removes an entry named "steve". The removal
        // affects only the in-memory list.
        if (!entry.getNick().getName().equalsIgnoreCase(name)) {
          continue;
        }
        entryToDelete = entry;
        break;
      }
      if (entryToDelete != null) {
        entries.remove(entryToDelete);
        // Returns the removed entry's reservator as an Optional, empty if the nick was free.
        return entryToDelete.getReservator();
      }
      return Optional.empty();
    } finally {
      lock.unlock();
    }
  }

  @Override
  public List<NickListEntry> entries() {
    // Returns the live list itself, with no copy and no lock.
    return entries;
  }
}
