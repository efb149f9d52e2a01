package net.renvetor.meybee.api.protocol.client;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.future.FutureCallback;
import net.renvetor.meybee.api.future.Futures;
import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.PacketPipeline;
import net.renvetor.meybee.api.protocol.PacketRegistry;
import net.renvetor.meybee.api.protocol.PacketSender;
import net.renvetor.meybee.api.protocol.atarget.TargetNotFoundException;
import net.renvetor.meybee.api.protocol.ping.PingPacket;
import net.renvetor.meybee.api.protocol.ping.Pong;
import net.renvetor.meybee.api.protocol.request.Request;
import net.renvetor.meybee.api.protocol.request.RequestPacket;
import net.renvetor.meybee.api.protocol.request.ResponsePacket;
import net.renvetor.meybee.api.protocol.result.Result;
import net.renvetor.meybee.api.provider.Provider;

import org.jetbrains.annotations.NotNull;

/**
 * A client to connect to the meybee packet server.
 */
@ChannelHandler.Sharable
public class PacketClient extends SimpleChannelInboundHandler<Packet> implements Provider, PacketSender {

    /**
     * Shared by all clients, which a DateTimeFormatter allows; formats request creation times for
     * response log lines, day first, with milliseconds.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss:SSS").withZone(ZoneId.systemDefault());

    private final String serverHost;
    private final int serverPort;

    private final String name;

    private final Logger logger;

    private final PacketRegistry packetRegistry;
    private final List<String> groups;

    /**
     * Holds packets sent while no channel is set, in send order. It is flushed on connect and
     * capped below 100 entries.
     */
    private final List<Packet> backlog = new ArrayList<>(100);

    /**
     * Fair lock guarding ctx and backlog, so a send cannot slip between the backlog flush and ctx
     * being set.
     */
    private final ReentrantLock lock = new ReentrantLock(true);

    /**
     * Pending requests by id, put by callers and removed on the event loop. An entry leaves the
     * map only when a matching response arrives.
     */
    private final Map<UUID, Request<?>> requests = new ConcurrentHashMap<>();

    private final ScheduledExecutorService reconnectExecutor;
    /**
     * Two-thread event loop group that every connect attempt reuses.
     */
    private final EventLoopGroup eventLoopGroup;

    private ChannelHandlerContext ctx;
    /**
     * The periodic ping and reconnect check; stop cancels it and start schedules it again.
     */
    private ScheduledFuture<?> pingTask;
    /**
     * Server time taken from the last received pong.
     */
    private long lastPong;

    /**
     * Constructs a new packet client.
     *
     * @param name           Name (and group) of this client
     * @param serverHost     The host where to connect to the server
     * @param serverPort     The port where to connect to the server
     * @param packetRegistry The packet registry
     */
    public PacketClient(String name, String serverHost, int serverPort, PacketRegistry packetRegistry) {
        // Auto-release: Netty releases each inbound message after channelRead0 returns.
        super(true);
        // Member fields
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.name = name;
        this.logger = Meybee.prefixedLogger("PacketClient-" + name);
        this.packetRegistry = packetRegistry;
        this.groups = new CopyOnWriteArrayList<>();
        // One thread runs both the periodic ping and the reconnect check.
        this.reconnectExecutor = Executors.newSingleThreadScheduledExecutor(newThreadFactory());
        this.eventLoopGroup = PacketPipeline.newEventLoopGroup(2, newThreadFactory());

        // Packet registry
        packetRegistry.registerDefaultPackets();
        // Defaults must be registered before connect, because the pipeline is built from this
        // registry.
        packetRegistry.registerDefaultTranslators();

        // Shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
    }

    // Public API

    /**
     * Starts the client and connects to the server.
     */
    public void start() {
        logger.info("Starting client");
        // If this first attempt fails, the scheduled task retries it from 15 seconds on.
        connect(false);
        startPinging();
        ping(true);
    }

    // Connection handling

    private void connect(boolean retry) {
        Bootstrap bootstrap = new Bootstrap()
                .group(eventLoopGroup)
                .channel(PacketPipeline.getClientChannel())
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) throws Exception {
                        channel.config().setOption(ChannelOption.IP_TOS, 0x18);
                        channel.config().setOption(ChannelOption.TCP_NODELAY, true);
                        // A connect attempt gives up after 10000 ms, and the failure is caught
                        // below.
                        channel.config().setOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) TimeUnit.SECONDS.toMillis(10));
                        PacketPipeline.prepare(channel.pipeline(), packetRegistry, PacketClient.this);
                    }
                });
        try {
            // Blocks the caller until the connect succeeds or fails. On success channelActive has
            // already set ctx: it runs on the event loop right after the connect completes, before
            // the empty task queued behind it.
            bootstrap.connect(serverHost, serverPort).syncUninterruptibly().channel().eventLoop().submit(() -> {}).syncUninterruptibly();
            ping(true);
        } catch (Exception exception) {
            logger.log(Level.WARNING, "Couldn't connect to packet server (retrying later)", exception);
        }
    }

    /**
     * First run after 15 s, then every 10 s. Each run checks the connection, and every third run
     * pings, at 35 s, 65 s, 95 s and so on.
     */
    private void startPinging() {
        AtomicInteger runCount = new AtomicInteger();
        this.pingTask = reconnectExecutor.scheduleAtFixedRate(() -> {
            if (runCount.incrementAndGet() == 3) {
                runCount.set(0);
                ping(false);
            }
            tryReconnect();
        }, 15, 10, TimeUnit.SECONDS);
    }

    private void tryReconnect() {
        boolean isConnected = false;
        // ctx is null before the first connect, after channelInactive and after stop, so all of
        // these count as disconnected.
        if (ctx != null) {
            isConnected = ctx.channel().isOpen();
        }
        if (!isConnected) {
            logger.info("Trying to reconnect");
            connect(true);
        }
    }

    private void ping(boolean forced) {
        PingPacket packet = new PingPacket(System.currentTimeMillis(), name, this.groups);
        // Any throw from sending is only logged, so the scheduled task keeps running.
        try {
            Futures.addCallback(sendPacket(packet, Pong.class), new FutureCallback<>() {
                @Override
                public void onSuccess(Pong value) {
                    lastPong = value.getTime();
                }

                @Override
                public void onFailure(@NotNull Throwable throwable) {
                    if (throwable instanceof TimeoutException) {
                        logger.info("Didn't receive pong in 5 seconds");
                    } else {
                        logger.log(Level.WARNING, "Error pinging server", throwable);
                    }
                }
            }, 5, TimeUnit.SECONDS);
        } catch (Throwable throwable) {
            logger.log(Level.WARNING, "Error pinging server", throwable);
        }
    }

    /**
     * Sends a packet to a target and returns its answer
     *
     * @param packet             Packet to send
     * @param expectedResultType Expected result type
     * @param <T>                Packet answer type
     * @return A {@link CompletableFuture} which will return the answer to the packet
     * @see #sendPacketQuery(Packet)
     */
    public <T> CompletableFuture<T> sendPacket(Packet packet, Class<T> expectedResultType) {
        UUID id = generateRequestId();
        CompletableFuture<T> resultFuture = new CompletableFuture<>();
        Request<T> request = new Request<>(id, expectedResultType, resultFuture);
        // Registered before sending, so a fast response already finds its request.
        requests.put(id, request);

        // The wrapper keeps the inner packet's target so the server can route it.
        sendPacket(new RequestPacket(id, packet).target(packet.getTarget()));

        return resultFuture;
    }

    /**
     * Sends a packet to a target and returns the target's result to the packet request
     *
     * @param packet Packet to send
     * @return A {@link CompletableFuture} which will return the result to the packet request
     * @see #sendPacket(Packet, Class)
     */
    public CompletableFuture<Result> sendPacketQuery(Packet packet) {
        // The expected type is the runtime class of Result.empty(). A response is accepted only if
        // it is an instance of that class.
        return sendPacket(packet, (Class<Result>) Result.empty().getClass());
    }

    /**
     * Sends a packet to the server.
     *
     * @param packet Packet to send
     */
    @Override
    public void sendPacket(Packet packet) {
        // Runs under the lock so the ctx check and the backlog append are atomic with
        // channelActive's flush.
        try {
            lock.lock();
            if (ctx == null) {
                // Packets that opt out of the backlog are dropped while disconnected.
                if (!packet.ignoreBacklog()) {
                    this.backlog.add(packet);
                    clearOldBacklogItems();
                }
            } else {
                ctx.writeAndFlush(packet).addListener(future -> {
                    try {
                        // Rethrows the write failure, if any, so it gets logged.
                        future.get();
                    } catch (Throwable exception) {
                        logger.log(Level.WARNING, "Error sending packet " + packet.getClass().getName(), exception);
                    }
                });
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops the oldest entries. Since it runs after every append, the backlog tops out at 99
     * entries.
     */
    private void clearOldBacklogItems() {
        while (this.backlog.size() >= 100) {
            this.backlog.remove(0);
        }
    }

    private UUID generateRequestId() {
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (requests.containsKey(id));
        return id;
    }

    /**
     * Stops the client.
     */
    public void stop() {
        try {
            lock.lock();
            if (pingTask != null) pingTask.cancel(false);
            if (ctx != null) {
                ctx.close();
                // After this, sends go to the backlog until a channel becomes active again.
                this.ctx = null;
            }
        } finally {
            lock.unlock();
        }
    }

    // Netty selectors

    /**
     * Sets the netty ChannelHandlerContext context on the established connection with the server.
     *
     * @param ctx ChannelHandlerContext
     * @throws Exception Exception
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        logger.info("Connected to server " + serverHost + ":" + serverPort);

        try {
            lock.lock();
            // ctx is set before the flush under the lock. Concurrent sends wait, so they cannot
            // overtake queued packets.
            this.ctx = ctx;
            for (Packet packet : backlog) {
                // Write failures of backlogged packets are not observed.
                ctx.writeAndFlush(packet);
            }
            backlog.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the netty ChannelHandlerContext context on the disconnected connection with the server.
     *
     * @param ctx ChannelHandlerContext
     * @throws Exception Exception
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        logger.info("Disconnected from server");
        try {
            lock.lock();
            // Clearing ctx makes later sends queue, and the next scheduled check reconnects.
            this.ctx = null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Catches all exceptions which occur while reading incoming packets from the server.
     * The error is printed in a warning into the logging.
     *
     * @param ctx   ChannelHandlerContext
     * @param cause Throwable (Exception)
     * @throws Exception Exception
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
        logger.log(Level.WARNING, "Error", cause);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Packet packet) throws Exception {
        // Prepare variables
        AtomicReference<UUID> requestId = new AtomicReference<>();
        Packet packetToHandle = packet;

        // Handle request and response packet
        if (packet instanceof RequestPacket requestPacket) {
            requestId.set(requestPacket.getId());
            // A request is unwrapped, and its id is kept so the answer can be tagged with it.
            packetToHandle = requestPacket.getContent();
        } else if (packet instanceof ResponsePacket responsePacket) {
            handleResponse(responsePacket.getId(), responsePacket.getContent());
            // Responses complete a pending request and never reach the registry.
            return;
        }

        // Handle internally
        CompletableFuture<Object> result = this.packetRegistry.handle(null, packetToHandle);

        // Send response
        if (requestId.get() != null && result != null) {
            Futures.addCallback(result, new FutureCallback<>() {
                @Override
                public void onSuccess(Object value) {
                    channelHandlerContext.writeAndFlush(new ResponsePacket(requestId.get(), value)).addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture channelFuture) throws Exception {
                            try {
                                channelFuture.get();
                            } catch (Throwable exception) {
                                exception.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(@NotNull Throwable throwable) {
                    logger.log(Level.WARNING, "Error answering packet with requestId=" + requestId.get(), throwable);
                }
            });
        }
    }

    /**
     * Matches a response to its pending request and completes that request's future.
     */
    private void handleResponse(UUID id, Object content) {
        Request<?> request = requests.remove(id);
        if (request == null) {
            // Responses whose id is no longer pending are dropped.
            logger.info("Tried to handle unknown response " + id);
            return;
        }
        String text = id + " (sent at " + DATE_FORMAT.format(new Date(request.getTimeCreated()).toInstant()) + ")";
        // Failures arrive as "error:<message>" strings
        if (content instanceof String message && message.startsWith("error:")) {
            // Only the text up to the next colon is kept, e.g. "error:a:b" gives "a".
            String error = message.split(":", -1)[1];
            if ("target not found".equals(error)) {
                request.getResultFuture().completeExceptionally(new TargetNotFoundException());
            } else {
                request.getResultFuture().completeExceptionally(new RuntimeException(error));
            }
            return;
        }
        // A null content passes this check and completes the future with null.
        if (content != null && !request.getExpectedResultType().isInstance(content)) {
            logger.warning("Request " + text + " expected " + request.getExpectedResultType().getName() + " as type but it is " + content.getClass().getName());
            // On a type mismatch the future is left uncompleted.
            return;
        }
        CompletableFuture future = request.getResultFuture();
        // The future may already be done, for example completed by the caller.
        if (future.isDone()) {
            logger.warning("Request " + text + " received result but it's already completed with " + future.getNow(null));
        } else if (content instanceof Throwable throwable) {
            future.completeExceptionally(throwable);
        } else {
            future.complete(content);
        }
    }

    @Override
    public void addGroup(String group) {
        this.groups.add(group);
        // Pings at once so the server gets the updated group list, which each ping carries.
        ping(true);
    }

    @Override
    public boolean hasGroup(String group) {
        return this.groups.contains(group);
    }

    public void removeGroup(String group) {
        // Pings at once so the server gets the updated group list.
        this.groups.remove(group);
        ping(true);
    }

    @Override
    public boolean hasArgs(Object... args) {
        // Matches exactly one argument equal to the name or to one of the groups. A null argument
        // throws.
        return args.length == 1 && (args[0].equals(this.name) || this.groups.contains(args[0].toString()));
    }

    @Override
    public PacketRegistry getPacketRegistry() {
        return packetRegistry;
    }

    /**
     * Gets the name of the packet client.
     *
     * @return String name
     */
    public String getName() {
        return name;
    }

    private ThreadFactory newThreadFactory() {
        // The format has no counter, so every thread of this client gets the same name.
        return new ThreadFactoryBuilder().setNameFormat("PacketClient-" + name).build();
    }

}
