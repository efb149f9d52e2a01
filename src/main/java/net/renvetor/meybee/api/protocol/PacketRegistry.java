/*
 * Keeps a two-way map between integer packet ids and packet classes, and dispatches received
 * packets through ordered listener chains. `register` fills three maps at once: id to factory,
 * class to id, and id to class. `createPacket` and `getPacketId` read these maps when decoding and
 * encoding. `handle` gathers the listeners for the packet's exact runtime class, adds the global
 * listeners, and sorts them by ascending priority. `handle_` then runs them one at a time, each
 * after the previous listener's future completes. Object translators are stored separately, keyed
 * by the type they convert.
 */
package net.renvetor.meybee.api.protocol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.future.FutureCallback;
import net.renvetor.meybee.api.future.Futures;
import net.renvetor.meybee.api.protocol.exception.PacketInstantiateException;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;
import net.renvetor.meybee.api.protocol.listener.PacketListener;
import net.renvetor.meybee.api.protocol.listener.SimplePacketListener;
import net.renvetor.meybee.api.protocol.nick.DeleteNickPacket;
import net.renvetor.meybee.api.protocol.nick.RequestNickPacket;
import net.renvetor.meybee.api.protocol.nick.RequestNickPacketResponse;
import net.renvetor.meybee.api.protocol.nick.UnnickPacket;
import net.renvetor.meybee.api.protocol.ping.PingPacket;
import net.renvetor.meybee.api.protocol.request.RequestPacket;
import net.renvetor.meybee.api.protocol.request.ResponsePacket;
import net.renvetor.meybee.api.protocol.result.Result;
import net.renvetor.meybee.api.protocol.result.ResultPacketTranslator;
import net.renvetor.meybee.api.protocol.server.PacketServerConnection;
import net.renvetor.meybee.api.protocol.shop.ShopItemProcessedPacket;
import net.renvetor.meybee.api.user.info.UserDataRequestPacket;
import net.renvetor.meybee.api.user.info.UserDataResponsePacket;
import net.renvetor.meybee.api.user.message.ExecuteProxyCommandPacket;
import net.renvetor.meybee.api.user.message.SendGlobalMessagePacket;
import net.renvetor.meybee.api.user.message.SendOfflineMessagePacket;
import net.renvetor.meybee.api.user.scope.publisher.cache.PublishValuePacket;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class PacketRegistry {
  public static final String DEFAULT_NAME = "global";

  /**
   * Default port assigned by ProtocolConfig.setDefaultValues.
   */
  public static final int DEFAULT_PORT = 8069;

  /**
   * Id to factory, read by createPacket; register writes this map together with byClass and
   * classById.
   */
  private final Map<Integer, InstanceCreator<? extends Packet>> byId = new HashMap<>();
  private final Map<Class<? extends Packet>, Integer> byClass = new HashMap<>();
  private final Map<Integer, Class<? extends Packet>> classById = new HashMap<>();
  /**
   * Listeners keyed by exact packet class, then by priority; handle looks them up with
   * packet.getClass(), so a listener registered on a superclass is not run for subclass packets.
   */
  private final Map<Class<? extends Packet>, Map<Integer, List<PacketListener<? extends Packet>>>> listenersByClass =
      new HashMap<>();
  /**
   * Listeners for every packet type, keyed by priority; handle merges them into each class's
   * chain.
   */
  private final Map<Integer, List<PacketListener<Packet>>> globalListeners = new HashMap<>();
  private final Map<Class<?>, PacketObjectTranslator<?>> objectTranslators = new HashMap<>();

  /**
   * Listeners sharing a priority run in the order they were registered, because each is appended
   * to the same list.
   */
  public <P extends Packet> void registerListener(Class<P> clazz, PacketListener<P> listener,
                                                  int priority) {
    this.listenersByClass.computeIfAbsent(clazz, k -> new HashMap<>())
        .computeIfAbsent(priority, k -> new ArrayList<>()).add(listener);
  }

  @SuppressWarnings("rawtypes")
  public <P extends Packet> void registerListener(Class<P> clazz, SimplePacketListener<P> listener,
                                                  int priority) {
    // The raw cast sends this overload through the PacketListener one, so storage and ordering are
    // identical.
    this.registerListener(clazz, (PacketListener) listener, priority);
  }

  public void registerGlobalListener(PacketListener<Packet> listener, int priority) {
    this.globalListeners.computeIfAbsent(priority, k -> new ArrayList<>()).add(listener);
  }

  @SuppressWarnings("rawtypes")
  @Nullable
  public CompletableFuture<Object> handle(PacketServerConnection connection, Packet packet) {
    Map<Integer, List<PacketListener<? extends Packet>>> listeners =
        this.listenersByClass.get(packet.getClass());
    // At a shared priority, global listeners are appended after the class listeners. For example,
    // class {0:[a]} plus global {0:[g]} gives [a, g] at priority 0.
    if (!this.globalListeners.isEmpty()) {
      // merge into a copy so the registered listener lists stay untouched
      Map<Integer, List<PacketListener<? extends Packet>>> merged = new HashMap<>();
      if (listeners != null) {
        for (Map.Entry<Integer, List<PacketListener<? extends Packet>>> entry : listeners.entrySet()) {
          merged.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
      }
      listeners = merged;
      for (Map.Entry<Integer, List<PacketListener<Packet>>> entry :
          this.globalListeners.entrySet()) {
        listeners.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(entry.getValue());
      }
    }
    if (listeners == null) return null;

    // Lower priority numbers run first: {10:[a], -5:[b], 0:[c, d]} flattens to b, c, d, a.
    List<PacketListener<? extends Packet>> listenersList = listeners.entrySet().stream()
        .sorted(Comparator.comparingInt(Map.Entry::getKey))
        .flatMap(entry -> entry.getValue().stream()).collect(Collectors.toList());
    CompletableFuture<Object> future = new CompletableFuture<>();
    // The chain starts with a null lastResult, so if no listener supplies a result the future
    // completes with null.
    this.handle_(connection, packet, null, future, listenersList.listIterator());
    return future;
  }

  @SuppressWarnings("unchecked")
  private void handle_(PacketServerConnection connection, Packet packet, Object lastResult,
                       CompletableFuture<Object> future,
                       Iterator<PacketListener<? extends Packet>> iterator) {
    // Each step either completes the future or recurses with the listener's result as the new
    // lastResult; the shared iterator carries the position between steps.
    if (iterator.hasNext()) {
      PacketListener<Packet> listener = (PacketListener<Packet>) iterator.next();
      CompletableFuture<PacketListener.HandleResult> result;
      // A listener that throws synchronously is logged and skipped, and the previous lastResult is
      // kept.
      try {
        result = listener.handle(connection, packet);
      } catch (Exception exception) {
        Meybee.getLogger()
            .log(Level.WARNING, "Error handling listener " + listener.getClass().getName(),
                exception);
        this.handle_(connection, packet, lastResult, future, iterator);
        return;
      }
      Futures.addCallback(result, new FutureCallback<PacketListener.HandleResult>() {
        @Override
        public void onSuccess(PacketListener.HandleResult value) {
          // A listener that stops handling ends the chain with its own result, and later listeners
          // are not called.
          if (!value.isContinueHandling()) future.complete(value.getResult());
          else PacketRegistry.this.handle_(connection, packet, value.getResult(), future, iterator);
        }

        @Override
        public void onFailure(@NotNull Throwable throwable) {
          // A failed listener future fails the whole chain, and the remaining listeners are
          // skipped.
          future.completeExceptionally(throwable);
        }
      });
    } else future.complete(lastResult);
  }

  /**
   * The default factory calls the no-argument constructor by reflection. Any failure surfaces as
   * PacketInstantiateException when createPacket runs, not at registration.
   */
  public <P extends Packet> void register(int id, Class<P> clazz) {
    this.register(id, clazz, () -> {
      try {
        return clazz.newInstance();
      } catch (Throwable e) {
        throw new PacketInstantiateException("Error creating packet for " + id, e);
      }
    });
  }

  /**
   * Reusing an id or class overwrites the earlier entry. Moving a class to a new id leaves the old
   * id still mapped to it in byId and classById.
   */
  public <P extends Packet> void register(int id, Class<? extends Packet> clazz,
                                          InstanceCreator<P> instance) {
    this.byId.put(id, instance);
    this.byClass.put(clazz, id);
    this.classById.put(id, clazz);
    Meybee.getLogger().log(Level.FINE, "Register packet " + clazz.getName() + " @ " + id);
  }

  public Packet createPacket(int id) throws PacketInstantiateException {
    InstanceCreator<? extends Packet> instanceCreator = this.byId.get(id);
    // An unknown id throws instead of returning null.
    if (instanceCreator == null) throw new PacketInstantiateException("No packet registered for " + id);
    return instanceCreator.create();
  }

  public Class<? extends Packet> getClass(int id) {
    // Null for an unregistered id.
    return this.classById.get(id);
  }

  public int getPacketId(Packet packet) throws PacketReadWriteException {
    // -1 marks "not registered", so a packet registered under id -1 would still be rejected here.
    int id = this.byClass.getOrDefault(packet.getClass(), -1);
    if (id == -1) throw new PacketReadWriteException("No packet registered for " + packet.getClass().getName());
    return id;
  }

  /**
   * Ids 3, 4 and 9 are not assigned by this method.
   */
  public void registerDefaultPackets() {
    this.register(0, PingPacket.class);

    this.register(1, RequestPacket.class);
    this.register(2, ResponsePacket.class);


    this.register(5, RequestNickPacket.class);
    this.register(6, RequestNickPacketResponse.class);
    this.register(7, UnnickPacket.class);
    this.register(8, DeleteNickPacket.class);

    this.register(10, SendGlobalMessagePacket.class);
    this.register(11, SendOfflineMessagePacket.class);
    this.register(12, ExecuteProxyCommandPacket.class);

    this.register(13, ShopItemProcessedPacket.class);

    this.register(14, UserDataRequestPacket.class);
    this.register(15, UserDataResponsePacket.class);

    this.register(16, PublishValuePacket.class);
  }

  public <T> PacketObjectTranslator<T> getTranslator(Class<T> typeClass) {
    // Null when no translator is registered for exactly this class.
    return (PacketObjectTranslator<T>) this.objectTranslators.get(typeClass);
  }

  public <T> void registerTranslator(Class<T> clazz,
                                     PacketObjectTranslator<T> translator) {
    // Replaces any translator already registered for the class.
    this.objectTranslators.put(clazz, translator);
  }

  public void registerDefaultTranslators() {
    this.registerTranslator(Result.class, new ResultPacketTranslator());
  }

  /**
   * Packet factory used by createPacket; it may throw PacketInstantiateException.
   */
  public interface InstanceCreator<T> {
    T create() throws PacketInstantiateException;
  }
}
