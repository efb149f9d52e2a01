/*
 * Spreads user scope changes to all connected packet endpoints as PublishValuePackets and applies
 * incoming ones to local users. publish encodes either the value or only a reload marker into a
 * JsonDocument and sends it. handle decodes it on the receiving side and then fires the scope's
 * listeners. load never fetches anything and always fails with NoResultException.
 */
package net.renvetor.meybee.api.user.scope.publisher.cache;

import de.dytanic.cloudnet.common.document.gson.JsonDocument;

import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.protocol.PacketSender;
import net.renvetor.meybee.api.protocol.atarget.PacketTarget;
import net.renvetor.meybee.api.protocol.listener.PacketListener;
import net.renvetor.meybee.api.protocol.server.PacketServerConnection;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.publisher.Publisher;
import net.renvetor.meybee.api.user.scope.publisher.PublisherType;

import org.jetbrains.annotations.NotNull;

public class PacketCachePublisher<K> implements Publisher<K>, PacketListener<PublishValuePacket> {
  /**
   * Static and shared by every instance: only the first constructed publisher registers itself as
   * packet listener, and that instance's handle processes packets for all scopes.
   */
  private static boolean listenerRegistered = false;
  private final PacketSender packetSender;
  private final boolean onlyReloadValue;

  public PacketCachePublisher(PacketSender packetSender, boolean onlyReloadValue) {
    this.packetSender = packetSender;
    this.onlyReloadValue = onlyReloadValue;

    if (!listenerRegistered) {
      listenerRegistered = true;

      packetSender.getPacketRegistry().registerListener(PublishValuePacket.class, this, 0);
    }
  }

  public PacketCachePublisher(PacketSender packetSender) {
    this(packetSender, false);
  }

  @Override
  public @NotNull CompletableFuture<Void> publish(UserScope<K> userScope, K value) {
    JsonDocument document = new JsonDocument();
    // In reload mode no value is sent; receivers drop their copy and load it again themselves.
    if (onlyReloadValue) {
      document.append("reload", true);
    } else if (value == null) {
      document.append("null", true);
    } else if (value instanceof CloudCacheJson cloudCacheJson) {
      // Keys here differ from CloudCachePublisher's: json instead of custom-json, and the object
      // is nested as its own document.
      document.append("json", cloudCacheJson.createDocument());
    } else {
      document.append("object", JsonDocument.newDocument(value));
      document.append("class", value.getClass().getName());
    }

    Meybee.getLogger().info("Publish new update: " + document);
    this.packetSender.sendPacket(new PublishValuePacket(userScope.getUser().getUniqueId(),
        userScope.getKey().getKey(),
        document).target(PacketTarget.all()));
    return this.emptyResult();
  }

  @Override
  public @NotNull CompletableFuture<K> load(@NotNull UserScope<K> userScope) {
    return noResult();
  }

  @Override
  public @NotNull PublisherType getType() {
    return PublisherType.CACHE;
  }

  @Override
  public CompletableFuture<HandleResult> handle(PacketServerConnection connection,
                                                PublishValuePacket packet) {
    UserRepository userRepository = Meybee.getInstance()
        .getProvider(UserRepository.class);
    // Packets for users or scopes unknown here are skipped, but handling still continues.
    if (!userRepository.isUserRegistered(packet.getPlayer())) {
      return instantResult(continueHandling());
    }

    User user = userRepository.getOfflineUser(packet.getPlayer());
    if (!user.hasUserScope(packet.getScopeKey())) {
      return instantResult(continueHandling());
    }

    UserScope<K> userScope = user.getUserScope(packet.getScopeKey());
    JsonDocument document = packet.getValue();
    if (document.contains("reload")) {
      // Reload mode: the local copy is discarded before a new load is started.
      userScope.invalidateValue();
      userScope.loadValue();
    } else if (document.contains("null")) {
      userScope.setValue(null);
    } else if (document.contains("json")) {
      JsonDocument customJson = document.getDocument("json");
      // The existing value object merges the document once it resolves; a value that is not a
      // CloudCacheJson throws inside that callback.
      userScope.getValue().thenAccept(k -> {
        if (k instanceof CloudCacheJson cloudCacheJson) {
          cloudCacheJson.receiveDocument(customJson);
        } else {
          throw new RuntimeException("Tried to receive custom json update, but was invalid: "
              + userScope.getUser().getUniqueId()
              + " key: " + userScope.getKey().getKey());
        }
      });
    } else {
      try {
        // Any other document is treated as a class-named object; the class must resolve locally,
        // or a RuntimeException naming the user and key is thrown.
        Class<?> clazz = Class.forName(document.getString("class"));
        userScope.setValue(document.getDocument("object")
            .toInstanceOf(clazz));
      } catch (ClassNotFoundException e) {
        throw new RuntimeException("Tried to receive class json update, but was invalid: "
            + userScope.getUser().getUniqueId()
            + " key: " + userScope.getKey().getKey());
      }
    }
    // Listeners fire right after each branch, even when the custom-json merge is still waiting for
    // the value.
    userScope.callListeners();

    return instantResult(continueHandling());
  }
}
