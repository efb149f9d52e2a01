/*
 * Accepts TCP connections over Netty and acts as a hub: it tracks one connection per channel
 * context, passes incoming packets to the packet registry, and forwards packets that carry a
 * target to other connections. A single shared handler instance serves every channel, so all state
 * lives in concurrent maps keyed by context or request id. A forwarded request gets a fresh id,
 * and targetRequests maps that id back to the original sender until the answer returns. Requests
 * this server sends itself wait in requests for their ResponsePacket. Pings refresh each
 * connection's name, groups and liveness, and a scheduled task closes connections whose last ping
 * is too old.
 */
package net.renvetor.meybee.api.protocol.server;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.future.FutureCallback;
import net.renvetor.meybee.api.future.Futures;
import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.PacketPipeline;
import net.renvetor.meybee.api.protocol.PacketRegistry;
import net.renvetor.meybee.api.protocol.PacketSender;
import net.renvetor.meybee.api.protocol.atarget.EmptyPlayerTargetResolver;
import net.renvetor.meybee.api.protocol.atarget.PacketTarget;
import net.renvetor.meybee.api.protocol.atarget.PacketTargetRequest;
import net.renvetor.meybee.api.protocol.atarget.PlayerTargetResolver;
import net.renvetor.meybee.api.protocol.atarget.TargetNotFoundException;
import net.renvetor.meybee.api.protocol.ping.PingPacket;
import net.renvetor.meybee.api.protocol.request.Request;
import net.renvetor.meybee.api.protocol.request.RequestPacket;
import net.renvetor.meybee.api.protocol.request.ResponsePacket;
import net.renvetor.meybee.api.provider.Provider;

import org.jetbrains.annotations.NotNull;

/**
 * Marked sharable because the same instance is passed to PacketPipeline.prepare for every accepted
 * channel.
 */
@ChannelHandler.Sharable
public class PacketServer extends SimpleChannelInboundHandler<Packet> implements Provider,PacketSender {

    /**
     * Used only to show a request's creation time in response log messages, as day.month.year
     * hours:minutes:seconds:milliseconds in the system time zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss:SSS").withZone(ZoneId.systemDefault());
    private final String name;
    private final String host;
    private final int port;
    private final Logger logger;
    private final PacketRegistry packetRegistry;
    /**
     * Concurrent because the cleanup thread iterates it while event-loop threads add and remove
     * entries. Keyed by context, so each pipeline event finds its connection directly.
     */
    final Map<ChannelHandlerContext, PacketServerConnection> connections = Maps.newConcurrentMap();
    /**
     * Maps the fresh id given to a forwarded request to the original id and sender, so the
     * target's response can be relayed back. An entry is removed when that response arrives.
     */
    private final Map<UUID, PacketTargetRequest> targetRequests = Maps.newConcurrentMap();
    /**
     * Requests sent by this server through sendPacket; handleResponse removes each one when the
     * matching ResponsePacket arrives.
     */
    private final Map<UUID, Request<?>> requests = Maps.newConcurrentMap();
    /**
     * Called in registration order by executeForListeners.
     */
    private final List<PacketServerConnectionListener> listeners = new ArrayList<>();

    public PacketServer(String name, String host, int port, PacketRegistry packetRegistry) {
        // Passing true makes Netty release each inbound packet after channelRead0 returns.
        super(true);
        this.name = name;
        this.logger = Meybee.prefixedLogger("PacketServer-" + name);
        this.host = host;
        this.port = port;
        this.packetRegistry = packetRegistry;

        packetRegistry.registerDefaultPackets();
        packetRegistry.registerDefaultTranslators();

        // This listener fills in each connection's name, groups and last ping time, which routing
        // and the cleanup task depend on.
        packetRegistry.registerListener(PingPacket.class, new ServerPingListener(), 0);
    }

    public CompletableFuture<Void> start() {
        ServerBootstrap bootstrap = buildServerBootstrap();
        // Shuts down the event loop group when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> bootstrap.group().shutdownGracefully()));
        CompletableFuture<Void> result = new CompletableFuture<>();
        (host == null ? bootstrap.bind(port) : bootstrap.bind(host,port))
                .addListener(future -> {
                    // Logging runs inside the bind listener, before the bind outcome is checked.
                    if (host == null) {
                        logger.info("Started server on port " + port);
                    } else {
                        logger.info("Started server on " + host + ":" + port);
                    }
                    // The bind future has already finished here, so get either returns at once or
                    // rethrows the bind failure, which then fails the returned future.
                    try {
                        future.get();
                        result.complete(null);
                    } catch (Exception exception) {
                        result.completeExceptionally(exception);
                    }
                });

        // Scheduled as soon as the bind is requested, without waiting for it to succeed.
        removeInactiveConnections();

        return result;
    }

    private ServerBootstrap buildServerBootstrap() {
        // Uses twelve event loop threads whose names come from newThreadFactory.
        return new ServerBootstrap().group(PacketPipeline.newEventLoopGroup(12, newThreadFactory()))
                .channel(PacketPipeline.getServerChannel())
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) throws Exception {
                        channel.config().setOption(ChannelOption.IP_TOS, 0x18);
                        // TCP_NODELAY turns off Nagle's algorithm, so small packets are sent
                        // without waiting to be batched.
                        channel.config().setOption(ChannelOption.TCP_NODELAY, true);

                        // Installs the registry's packet handling and this shared handler on each
                        // new channel.
                        PacketPipeline.prepare(channel.pipeline(),packetRegistry,PacketServer.this);
                    }
                });
    }

    private void removeInactiveConnections() {
        // Runs first after five minutes and then every five minutes, on one dedicated thread.
        Executors.newSingleThreadScheduledExecutor(newThreadFactory()).scheduleAtFixedRate(() -> {
            int amountRemoved = 0;

            List<ChannelHandlerContext> removedKeys = new ArrayList<>();
            for (Map.Entry<ChannelHandlerContext,PacketServerConnection> entry : connections.entrySet()) {
                PacketServerConnection connection = entry.getValue();
                // A connection is stale when its last ping is more than one minute old. For
                // example, a last ping at 1000 ms stays valid while the current time is below
                // 61000. A connection that never pinged reports -1 and is kept.
                if (!connection.isValid(TimeUnit.MINUTES.toMillis(1))) {
                    amountRemoved++;
                    try {
                        connection.getContext().channel().close();
                        // Keys are collected here and removed after the loop. If a close throws,
                        // its entry stays in the map.
                        removedKeys.add(entry.getKey());
                    } catch (Throwable exception) {
                        logger.log(Level.WARNING,"Couldn't close connection to " + connection.getName(),exception);
                    }
                }
            }

            for (ChannelHandlerContext removedKey : removedKeys) {
                connections.remove(removedKey);
            }

            if (amountRemoved > 0) {
                logger.info("Removed " + amountRemoved + " inactive connections");
            }
        },5,5, TimeUnit.MINUTES);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx,Packet packet) throws Exception {
        // channelActive normally registers the context first. If it did not, the context is
        // registered now and the packet is processed again, and the second pass finds the
        // connection.
        PacketServerConnection connection = connections.get(ctx);
        if (connection == null) {
            logger.info("No connection found for " + ctx);
            channelActive(ctx);
            channelRead0(ctx,packet);
            return;
        }

        // Raw listeners see every packet, including packets that are then forwarded or consumed as
        // responses.
        executeForListeners(listener -> {
            listener.handleRawMessage(connection,packet);
        });

        if (packet.getTarget() != null) {
            CompletableFuture<List<PacketServerConnection>> targetConnectionsFuture = null;
            switch (packet.getTarget().getType()) {
                case GROUP:
                    // Groups come from each connection's last ping, so a connection that has not
                    // pinged belongs to no group.
                    targetConnectionsFuture = CompletableFuture.completedFuture(findConnectionsByGroup(packet.getTarget().getValue()));
                    break;
                case PLAYER_SERVER:
                case PLAYER_PROXY:
                    // Player targets resolve asynchronously. A missing connection becomes a
                    // one-element list holding null, which redirectPacket reports as target not
                    // found.
                    targetConnectionsFuture = findConnectionForPlayerTarget(packet.getTarget()).thenApply(Collections::singletonList);
                    break;
                case SERVER:
                    targetConnectionsFuture = findConnectionForServerTarget(packet.getTarget()).thenApply(Collections::singletonList);
                    break;
                case ALL:
                    if (packet instanceof RequestPacket) {
                        // The exception leaves channelRead0, so Netty passes it to
                        // exceptionCaught.
                        throw new UnsupportedOperationException();
                    } else {
                        // Copies the values so the send list does not change with the map. The
                        // sending connection is included.
                        targetConnectionsFuture = CompletableFuture.completedFuture(new ArrayList<>(connections.values()));
                    }
                    break;
            }

            // Any other target type leaves the future null, so the packet falls through to local
            // handling.
            if (targetConnectionsFuture != null) {
                redirectPacket(connection,targetConnectionsFuture,packet);
                return;
            }
        }

        // A holder so the anonymous response callback can read the id. It stays null unless the
        // packet is a request.
        AtomicReference<UUID> requestId = new AtomicReference<>();
        Packet packetToHandle = packet;
        if (packet instanceof RequestPacket requestPacket) {
            requestId.set(requestPacket.getId());
            // The registry handles the wrapped content, while the id is kept for the reply.
            packetToHandle = requestPacket.getContent();
        } else if (packet instanceof ResponsePacket responsePacket) {
            // A response first matches a forwarded request, whose answer is relayed back under the
            // id the original sender used. Otherwise it matches a request this server sent itself.
            if (targetRequests.containsKey(responsePacket.getId())) {
                PacketTargetRequest request = targetRequests.remove(responsePacket.getId());
                request.getSender().sendUnimportantPacket(new ResponsePacket(request.getOriginalId(),responsePacket.getContent()));
            } else if (requests.containsKey(responsePacket.getId())) {
                handleResponse(responsePacket.getId(),responsePacket.getContent());
            } else {
                Object content = responsePacket.getContent();
                logger.warning("Received response packet but didn't expect it with content type = " + (content == null ? "null" : content.getClass().getName()));
            }
        }

        // When there is no request id, or the result is null, no ResponsePacket is written back.
        CompletableFuture<Object> result = packetRegistry.handle(connection, packetToHandle);
        if (requestId.get() != null) {
            if (result != null) {
                Futures.addCallback(result,new FutureCallback<>() {
                    @Override
                    public void onSuccess(Object value) {
                        // Replies on the context the request came from and reuses its id, so the
                        // sender's pending request matches.
                        ctx.writeAndFlush(new ResponsePacket(requestId.get(),value));
                    }

                    @Override
                    public void onFailure(@NotNull Throwable throwable) {
                        logger.log(Level.WARNING,"Error answering packet with requestId=" + requestId.get(),throwable);
                    }
                });
            }
        } else {
            // Only non-request packets reach handleMessage listeners, and they receive the
            // original packet rather than unwrapped content.
            executeForListeners(listener -> listener.handleMessage(connection,packet));
        }
    }

    private void handleResponse(UUID id,Object content) {
        // The request is removed before anything else, so a repeated response for the same id is
        // logged as unknown.
        Request<?> request = requests.remove(id);
        if (request == null) {
            logger.info("Tried to handle unknown response " + id);
            return;
        }

        String text = id + " (sent at " + DATE_FORMAT.format(new Date(request.getTimeCreated()).toInstant()) + ")";

        // Error strings such as the one built in redirectPacket arrive here. For example,
        // "error:target not found" becomes a RuntimeException with the message "target not found".
        if (content instanceof String message && message.startsWith("error:")) {
            request.getResultFuture().completeExceptionally(new RuntimeException(message.substring("error:".length())));
            return;
        }

        // The type check runs before the Throwable check. A Throwable content therefore fails the
        // future as itself only when the expected type accepts it, such as Object; otherwise the
        // future fails with a type mismatch.
        if (!request.getExpectedResultType().isInstance(content)) {
            request.getResultFuture().completeExceptionally(new RuntimeException("Expected " + request.getExpectedResultType().getName() + " as type but it is " + (content == null ? "null" : content.getClass().getName())));
            logger.warning("Request " + text + " expected " + request.getExpectedResultType().getName() + " as type but it is " + (content == null ? "null" : content.getClass().getName()));
            return;
        }

        // A raw type is used because the content has just been checked against the expected type
        // at runtime.
        CompletableFuture future = request.getResultFuture();
        // A future that was already completed elsewhere is left untouched and the late result is
        // only logged.
        if (future.isDone()) {
            logger.warning("Request " + text + " received result but it's already completed with " + future.getNow(null));
        } else {
            if (content instanceof Throwable exception) {
                future.completeExceptionally(exception);
            } else {
                future.complete(content);
            }
        }
    }

    private void redirectPacket(PacketServerConnection sender,CompletableFuture<List<PacketServerConnection>> targetConnections,Packet packet) {
        Futures.addCallback(targetConnections,new FutureCallback<>() {
            @Override
            public void onSuccess(List<PacketServerConnection> values) {
                // a player target whose server isn't connected resolves to a null entry
                if (values == null || values.contains(null)) {
                    // Only requests get an error reply. Other packets aimed at a missing target
                    // are dropped.
                    if (packet instanceof RequestPacket requestPacket) {
                        sender.sendUnimportantPacket(new ResponsePacket(requestPacket.getId(),"error:target not found"));
                    }
                } else {
                    if (packet instanceof RequestPacket requestPacket) {
                        // The request's id is replaced before sending. The target then answers
                        // with the new id, and channelRead0 uses that id to find the entry and
                        // restore the original id.
                        UUID id = generateRequestId();
                        targetRequests.put(id,new PacketTargetRequest(requestPacket.getId(),sender,System.currentTimeMillis()));
                        requestPacket.setId(id);
                    }
                    // An empty group list sends nothing.
                    for (PacketServerConnection value : values) {
                        value.sendUnimportantPacket(packet);
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {
                // Dependent stages such as thenApply wrap exceptions in a CompletionException, so
                // the cause is checked as well.
                if (throwable instanceof TargetNotFoundException || throwable.getCause() instanceof TargetNotFoundException) {
                    if (packet instanceof RequestPacket requestPacket) {
                        sender.sendUnimportantPacket(new ResponsePacket(requestPacket.getId(),"error:target not found"));
                    }
                } else {
                    logger.log(Level.WARNING, "Error redirecting packet " + packet.getClass().getName() + " targeting " + packet.getTarget().getType() + "@" + packet.getTarget().getValue(), throwable);
                }
            }
        });
    }

    /**
     * Draws random ids until one is not already a forwarding key. sendPacket uses it for its own
     * requests too.
     */
    private UUID generateRequestId() {
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (targetRequests.containsKey(id));
        return id;
    }

    /**
     * Scans all connections for a matching name, taken from the last ping or else the context
     * name. It fails with TargetNotFoundException when none matches.
     */
    private CompletableFuture<PacketServerConnection> findConnectionForServerTarget(PacketTarget target) {
        for (PacketServerConnection value : connections.values()) {
            if (value.getName().equals(target.getValue())) {
                return CompletableFuture.completedFuture(value);
            }
        }
        return Futures.failedFuture(new TargetNotFoundException());
    }

    private CompletableFuture<PacketServerConnection> findConnectionForPlayerTarget(PacketTarget target) {
        // The resolver is looked up by target type, with EmptyPlayerTargetResolver used when none
        // is registered.
        PlayerTargetResolver resolver = Meybee.getInstance().findProvider(PlayerTargetResolver.class,target.getType()).orElseGet(EmptyPlayerTargetResolver::new);
        // The target value must be UUID text; otherwise UUID.fromString throws before any future
        // is created.
        return resolver.findServerOfPlayer(UUID.fromString(target.getValue())).thenApply(serverName -> {
            if (serverName != null) {
                // A server name with no matching connection maps to null, which is later reported
                // as target not found.
                return findConnection(serverName).orElse(null);
            } else {
                return null;
            }
        });
    }

    public <T> CompletableFuture<T> sendPacket(PacketServerConnection connection, Packet packet, Class<T> expectedResultType) {
        UUID id = generateRequestId();
        CompletableFuture<T> resultFuture = new CompletableFuture<>();
        Request<T> request = new Request<>(id,expectedResultType,resultFuture);
        // Registered before sending, so even a fast response finds its request.
        requests.put(id,request);
        // The content's target is copied onto the wrapper so that receivers can route it.
        connection.sendUnimportantPacket(new RequestPacket(id,packet).target(packet.getTarget()));
        return resultFuture;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // A repeated activation keeps the existing connection and fires no add event.
        if (connections.containsKey(ctx)) {
            logger.warning("New connection for " + ctx + " but it's already present as " + connections.get(ctx).getName());
        } else {
            logger.info("New connection for " + ctx);
            PacketServerConnection connection = new PacketServerConnection(ctx);
            connections.put(ctx,connection);
            executeForListeners(listener -> listener.handleAdd(connection));
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Listeners are notified only for known connections, and the logged name falls back to
        // "N/A".
        PacketServerConnection connection = connections.remove(ctx);
        String name = Optional.ofNullable(connection).map(PacketServerConnection::getName).orElse("N/A");
        logger.info("Closed connection for " + ctx + " (" + name + ")  (known?: " + (connection != null) + ")");
        if (connection != null) {
            executeForListeners(listener -> listener.handleRemove(connection));
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Logs the exception and notifies listeners, but leaves the channel open and its entry in
        // place.
        PacketServerConnection connection = connections.get(ctx);
        String name = Optional.ofNullable(connection).map(PacketServerConnection::getName).orElse("N/A");
        logger.log(Level.WARNING, "Exception caught for " + ctx + "(" + name + ")  (known?: " + (connection != null) + ")",cause);
        if (connection != null) {
            executeForListeners(listener -> listener.handleException(connection,cause));
        }
    }

    public void stop() {
    }

    @Override
    public PacketRegistry getPacketRegistry() {
        return packetRegistry;
    }

    @Override
    public void addGroup(String group) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasGroup(String group) {
        throw new UnsupportedOperationException();
    }

    public Map<ChannelHandlerContext,PacketServerConnection> getConnections() {
        // Returns the live concurrent map, not a copy.
        return connections;
    }

    public Optional<PacketServerConnection> findConnection(String name) {
        // Returns the first match only; two connections reporting the same name resolve to
        // whichever the map yields first.
        return connections.values().stream().filter(connection -> connection.getName().equals(name)).findFirst();
    }

    public List<PacketServerConnection> findConnectionsByGroup(String group) {
        return connections.values().stream().filter(connection -> connection.hasGroup(group)).collect(Collectors.toList());
    }

    public void addConnectionListener(PacketServerConnectionListener listener) {
        listeners.add(listener);
    }

    public void executeForListeners(Consumer<PacketServerConnectionListener> consumer) {
        listeners.forEach(consumer);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean hasArgs(Object... args) {
        // Matches only a single argument that equals this server's name.
        if (args.length == 1) {
            return args[0].equals(name);
        }
        return false;
    }

    private ThreadFactory newThreadFactory() {
        // The name format has no counter, so every thread from this factory gets the same name.
        return new ThreadFactoryBuilder().setNameFormat("PacketServer-" + name).build();
    }

    @Override
    public void sendPacket(Packet packet) {
        // Sends to every connection. Failures are logged without the exception, and successes are
        // ignored.
        for (PacketServerConnection value : connections.values()) {
            Futures.addCallback(value.sendPacket(packet),new FutureCallback<>() {
                @Override
                public void onSuccess(Void value) {

                }

                @Override
                public void onFailure(@NotNull Throwable throwable) {
                    Meybee.getLogger().log(Level.WARNING,"Error sending packet to " + value.getName() + ": " + packet.getClass().getName());
                }
            });
        }
    }
}
