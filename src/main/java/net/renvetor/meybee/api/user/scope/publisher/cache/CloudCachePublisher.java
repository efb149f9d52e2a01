/*
 * Keeps user scope values in step across CloudNet services by broadcasting changes and answering
 * value queries over the "meybee" messaging channel. publish sends an update-user-scope message,
 * and each instance registered for events applies matching updates to local users through
 * receiveJson. load sends a request-user-scope query to the nodes, where an instance with
 * canAnswer replies with the locally held value encoded by writeToJson. The asking side then
 * decodes that value with loadFromJson. Values travel as one of three encodings: a null marker, a
 * self-serialized CloudCacheJson document, or a Gson object plus its class name.
 */
package net.renvetor.meybee.api.user.scope.publisher.cache;

import de.dytanic.cloudnet.common.concurrent.ITask;
import de.dytanic.cloudnet.common.concurrent.ITaskListener;
import de.dytanic.cloudnet.common.document.gson.JsonDocument;
import de.dytanic.cloudnet.driver.CloudNetDriver;
import de.dytanic.cloudnet.driver.DriverEnvironment;
import de.dytanic.cloudnet.driver.channel.ChannelMessage;
import de.dytanic.cloudnet.driver.event.EventListener;
import de.dytanic.cloudnet.driver.event.events.channel.ChannelMessageReceiveEvent;

import java.lang.reflect.Type;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.TestIntegration;
import net.renvetor.meybee.api.json.GsonProvider;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.api.user.exception.UserNotRegisteredException;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.publisher.Publisher;
import net.renvetor.meybee.api.user.scope.publisher.PublisherType;

import org.jetbrains.annotations.NotNull;

public class CloudCachePublisher<K> implements Publisher<K> {
  private final boolean upsert;
  private final boolean enableLoad;
  /**
   * Not final because the constructor may force it on; only when true does this instance answer
   * value requests from other services.
   */
  private boolean canAnswer;

  public CloudCachePublisher(boolean upsert, boolean enableLoad, boolean canAnswer) {
    this.upsert = upsert;
    this.enableLoad = enableLoad;
    this.canAnswer = canAnswer;

    // Under JUnit the instance is not registered for events, so it neither applies updates nor
    // answers requests.
    if (!TestIntegration.junitIsActive()) {
      CloudNetDriver.getInstance().getEventManager().registerListener(this);

      DriverEnvironment driverEnvironment = CloudNetDriver.getInstance().getDriverEnvironment();
      // On a CloudNet node the instance always answers requests, whatever canAnswer was passed.
      if (driverEnvironment == DriverEnvironment.CLOUDNET) {
        Meybee.getLogger().info("Automatically enabling canAnswer on cloud cache publisher");
        this.canAnswer = true;
      }
    }
  }

  public CloudCachePublisher(boolean upsert, boolean enableLoad) {
    this(upsert, enableLoad, false);
  }

  public CloudCachePublisher() {
    this(false, false, false);
  }

  @Override
  public @NotNull CompletableFuture<Void> publish(UserScope<K> userScope, K value) {
    // Exactly one value encoding is appended, and receivers test the keys in the same order: null,
    // custom-json, then class.
    JsonDocument document = new JsonDocument();
    if (value == null) {
      document.append("null", true);
    } else if (value instanceof CloudCacheJson cloudCacheJson) {
      document.append("custom-json", cloudCacheJson.createDocument());
    } else {
      document.append("object", value);
      document.append("class", value.getClass().getName());
    }
    document.append("uniqueId", userScope.getUser().getUniqueId())
        .append("scope-key", userScope.getKey().getKey())
        .append("upsert", upsert);

    CloudNetDriver.getInstance()
        .getMessenger()
        .sendChannelMessage("meybee", "update-user-scope", document);
    // Completes at once: the message is only handed to the messenger, with no acknowledgement from
    // receivers.
    return this.emptyResult();
  }

  @EventListener
  public void receiveUserScopeUpdate(ChannelMessageReceiveEvent event) {
    if (!"meybee".equals(event.getChannel())) return;

    // Updates are applied by every registered instance, but requests are answered only by
    // instances with canAnswer set.
    if ("update-user-scope".equals(event.getMessage())) {
      handleUserScopeUpdate(event);
    } else if (canAnswer) {
      if ("request-user-scope".equals(event.getMessage())) {
        handleUserScopeRequest(event);
      }
    }
  }

  private void handleUserScopeUpdate(ChannelMessageReceiveEvent event) {
    JsonDocument data = event.getData();
    // Messages missing either key are ignored silently.
    if (!data.contains("uniqueId") || !data.contains("scope-key")) return;
    UUID uniqueId = data.get("uniqueId", UUID.class);
    String scopeKey = data.getString("scope-key");
    for (User user : Meybee.getInstance()
        .getProvider(UserRepository.class)
        .getTotalUsers()) {
      // Scans every known user for the UUID; the first match ends the search, whether or not it
      // gets updated.
      if (!user.getUniqueId().equals(uniqueId)) continue;
      if (!user.hasUserScope(scopeKey)) return;

      UserScope<K> userScope = user.getUserScope(scopeKey);
      CompletableFuture<K> future = userScope.getValue();
      // Only a finished value, loaded or failed, is overwritten; a scope still loading keeps its
      // pending load.
      if (future.isDone() || future.isCompletedExceptionally()) {
        receiveJson(userScope, data);
      }
      break;
    }
  }

  private void handleUserScopeRequest(ChannelMessageReceiveEvent event) {
    JsonDocument data = event.getData();
    if (!data.contains("uniqueId") || !data.contains("scope-key")) return;
    UUID uniqueId = data.get("uniqueId", UUID.class);
    String scopeKey = data.getString("scope-key");
    try {
      User user = Meybee.getInstance()
          .getProvider(UserRepository.class)
          .getUser(uniqueId);
      // An unregistered user surfaces as the caught UserNotRegisteredException; in that case, and
      // when the scope is missing, no reply is set.
      if (!user.hasUserScope(scopeKey)) return;
      UserScope<K> userScope = user.getUserScope(scopeKey);
      CompletableFuture<K> future = userScope.getValue();
      // A value still loading is not sent, and no query response is set in that case.
      if (future.isDone()) {
        JsonDocument jsonResponse = new JsonDocument();
        K value = userScope.getValueSyncSilent();

        this.writeToJson(jsonResponse, value);
        event.setQueryResponse(ChannelMessage.buildResponseFor(event.getChannelMessage())
            .channel("meybee")
            .message("request-user-scope-answer")
            .json(jsonResponse)
            .build());
      }
    } catch (UserNotRegisteredException ignored) {
    }
  }

  /**
   * Keys are tested in priority order, so a document carrying the null marker wins over any other
   * encoding.
   */
  private void receiveJson(UserScope<?> userScope, JsonDocument document) {
    if (document.contains("null")) {
      userScope.setValue(null);
    } else if (document.contains("custom-json")) {
      // A custom-json update does not replace the value: it waits for the current value and lets
      // that object merge the document into itself.
      userScope.getValue().thenAccept(o -> {
        if (o instanceof CloudCacheJson cloudCacheJson) {
          cloudCacheJson.receiveDocument(document.getDocument("custom-json"));
        } else {
          throw new RuntimeException("Tried to receive custom json update, but was invalid: "
              + userScope.getUser().getUniqueId()
              + " key: " + userScope.getKey().getKey());
        }
      });
    } else if (document.contains("class")) {
      try {
        // The sender's runtime class name must resolve here too; otherwise the update fails with a
        // RuntimeException naming the user and key.
        Class<?> clazz = Class.forName(document.getString("class"));
        userScope.setValue(document.get("object", (Type) clazz));
      } catch (ClassNotFoundException e) {
        throw new RuntimeException("Tried to receive class json update, but was invalid: "
            + userScope.getUser().getUniqueId()
            + " key: " + userScope.getKey().getKey());
      }
    } else {
      throw new RuntimeException("Tried to receive json update, but was invalid: "
          + userScope.getUser().getUniqueId()
          + " key: " + userScope.getKey().getKey());
    }
  }

  @Override
  public @NotNull CompletableFuture<K> load(@NotNull UserScope<K> userScope) {
    // With loading disabled, the returned future fails at once with NoResultException and no
    // message is sent.
    if (!this.enableLoad) return this.noResult();

    JsonDocument document = new JsonDocument()
        .append("uniqueId", userScope.getUser().getUniqueId())
        .append("scope-key", userScope.getKey().getKey());
    ChannelMessage channelMessage = ChannelMessage.builder()
        .channel("meybee")
        .message("request-user-scope")
        .json(document)
        .targetNodes()
        .build();
    CompletableFuture<K> future = new CompletableFuture<>();
    CloudNetDriver.getInstance()
        .getMessenger()
        .sendSingleChannelMessageQueryAsync(channelMessage)
        .addListener(new ITaskListener<>() {
          @Override
          public void onComplete(ITask<ChannelMessage> task, ChannelMessage channelMessage) {
            // Any reply other than an answer message fails the future with NoResultException; an
            // answer is decoded using the scope key's declared type.
            if ("request-user-scope-answer".equals(channelMessage.getMessage())) {
              future.complete(loadFromJson(channelMessage.getJson(), userScope.getKey().getType().getType()));
            } else {
              future.completeExceptionally(noResultException());
            }
          }

          @Override
          public void onFailure(ITask<ChannelMessage> task, Throwable th) {
            future.completeExceptionally(th);
          }
        });

    return future;
  }

  /**
   * Reads the value key that writeToJson fills on the answering side, using a Gson from
   * GsonProvider and the given type.
   */
  public K loadFromJson(JsonDocument loadAnswer, Type type) {
    return loadAnswer.get("value", Meybee.getInstance().getProvider(GsonProvider.class).createGson(), type);
  }

  public void writeToJson(JsonDocument loadAnswer, K value) {
    loadAnswer.append("value", Meybee.getInstance().getProvider(GsonProvider.class).createGson().toJsonTree(value));
  }

  @Override
  public @NotNull PublisherType getType() {
    return PublisherType.CACHE;
  }
}
