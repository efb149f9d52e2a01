/*
 * Connects packet clients to the module's "global" packet server and checks the routing and the
 * features built on it: backlog and ping, reconnects, targeted requests, concurrent load, nick
 * reservation, user data with group prefixes, value publishing, offline messages, cloud cache
 * scopes and shop orders. Setup loads the module, seeds nick and user rows through
 * TestPlatform.sql, connects "lobby-1" in group "spigot" and "proxy-1" in group "proxy", then
 * joins Alice through proxy-1 on lobby-1. Every client built by client() answers
 * SendGlobalMessagePacket requests with the packet's key, and receive() turns the first packet of
 * a class into a future. The seeded rows, and the rows the tests add for Alice and Bob, are
 * deleted after all tests.
 */
package net.renvetor.meybee.cloudnet;

import static net.renvetor.meybee.common.TestPlatform.await;
import static net.renvetor.meybee.common.TestPlatform.get;
import static net.renvetor.meybee.common.TestPlatform.sql;
import static net.renvetor.meybee.common.TestPlatform.sqlString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import de.dytanic.cloudnet.CloudNet;
import de.dytanic.cloudnet.common.document.gson.JsonDocument;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.permission.ColorTransitionCalculator;
import net.renvetor.meybee.api.permission.Group;
import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.PacketRegistry;
import net.renvetor.meybee.api.protocol.atarget.PacketTarget;
import net.renvetor.meybee.api.protocol.atarget.TargetNotFoundException;
import net.renvetor.meybee.api.protocol.client.PacketClient;
import net.renvetor.meybee.api.protocol.listener.PacketListener;
import net.renvetor.meybee.api.protocol.listener.SimplePacketListener;
import net.renvetor.meybee.api.protocol.nick.DeleteNickPacket;
import net.renvetor.meybee.api.protocol.nick.RequestNickPacket;
import net.renvetor.meybee.api.protocol.nick.RequestNickPacketResponse;
import net.renvetor.meybee.api.protocol.nick.UnnickPacket;
import net.renvetor.meybee.api.protocol.ping.PingPacket;
import net.renvetor.meybee.api.protocol.ping.Pong;
import net.renvetor.meybee.api.protocol.server.PacketServer;
import net.renvetor.meybee.api.protocol.server.PacketServerConnection;
import net.renvetor.meybee.api.protocol.shop.ShopItemProcessedPacket;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.api.user.info.OfflineUserData;
import net.renvetor.meybee.api.user.info.OfflineUserWithPrefix;
import net.renvetor.meybee.api.user.info.OnlineUserData;
import net.renvetor.meybee.api.user.message.ClientOfflineMessenger;
import net.renvetor.meybee.api.user.message.SendGlobalMessagePacket;
import net.renvetor.meybee.api.user.message.SendOfflineMessagePacket;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.currency.Wallet;
import net.renvetor.meybee.api.user.scope.nick.Nick;
import net.renvetor.meybee.api.user.scope.publisher.Publisher;
import net.renvetor.meybee.api.user.scope.publisher.PublisherType;
import net.renvetor.meybee.api.user.scope.publisher.cache.CloudCachePublisher;
import net.renvetor.meybee.api.user.scope.publisher.cache.PacketCachePublisher;
import net.renvetor.meybee.api.user.scope.publisher.cache.PublishValuePacket;
import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;
import net.renvetor.meybee.cloudnet.nick.NickList;
import net.renvetor.meybee.cloudnet.nick.NickListEntry;
import net.renvetor.meybee.cloudnet.user.CloudNetUser;
import net.renvetor.meybee.cloudnet.woominecraft.WooMinecraft;
import net.renvetor.meybee.cloudnet.woominecraft.WooMinecraftConfig;
import net.renvetor.meybee.common.TestPlatform;
import net.renvetor.meybee.common.permission.DatabaseGroup;
import net.renvetor.meybee.common.user.CommonUserRepository;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import woominecraft.ShopServer;

/**
 * The module started under the stand-in node, with game server and proxy clients on loopback.
 */
class ModuleNetworkTest {

    /**
     * Random for each run, so the seeded rows do not collide with earlier ones and cleanUp can
     * delete exactly these.
     */
    private static final UUID NICK = UUID.randomUUID();
    private static final UUID ALICE = UUID.randomUUID();
    private static final UUID BOB = UUID.randomUUID();

    /**
     * Shared by all tests; set once in startNetwork and never replaced.
     */
    private static CloudNet node;
    private static PacketServer server;
    private static PacketClient lobby;
    private static PacketClient proxy;

    @BeforeAll
    static void startNetwork() throws Exception {
        node = new CloudNet();
        node.loadModule(ModuleNetworkTest.class.getClassLoader());
        // Seeds one nick with its skin value and signature, and two users with a name, a number
        // and skin data; Alice's signature is read back later in the user data test.
        sql("INSERT INTO nicks VALUES ('" + NICK + "', 'TestNick', 'skin-value', 'skin-signature')",
                "INSERT INTO users VALUES ('" + ALICE + "', 'Alice', 1000, 'alice-value', 'alice-signature')",
                "INSERT INTO users VALUES ('" + BOB + "', 'Bob', 2000, 'bob-value', 'bob-signature')");
        // The nick row is inserted after the module has loaded, so the list is refreshed to pick
        // it up.
        Meybee.getInstance().getProvider(NickList.class).refresh();
        server = Meybee.getInstance().getProvider(PacketServer.class, "global");
        // client() returns only after the server sees each connection in its group, so both
        // clients are usable before any test runs.
        lobby = client("lobby-1", "spigot");
        proxy = client("proxy-1", "proxy");
        // Puts Alice online behind proxy-1 on lobby-1, which the player targets and the online
        // user data rely on.
        node.handleConsoleLine(System.out::println, "join Alice " + ALICE + " proxy-1 lobby-1");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Deletes every row keyed by the three random IDs, including the offline messages and
        // currency the tests create.
        sql("DELETE FROM nicks WHERE uuid='" + NICK + "'", "DELETE FROM offline_messages WHERE player IN ('" + ALICE + "', '" + BOB + "')", "DELETE FROM currencies WHERE player='" + ALICE + "'", "DELETE FROM users WHERE player IN ('" + ALICE + "', '" + BOB + "')");
    }

    private static PacketClient client(String name, String group) {
        // Each client gets its own registry, so listeners one test adds stay with that client.
        PacketClient client = new PacketClient(name, "localhost", PacketRegistry.DEFAULT_PORT, new PacketRegistry());
        // Registered before start, so requests that arrive right after connecting are already
        // answered.
        client.getPacketRegistry().registerListener(SendGlobalMessagePacket.class, new KeyAnswer(), 0);
        client.start();
        // The group is added after start and reaches the server asynchronously, hence the wait
        // below.
        client.addGroup(group);
        // Returns only once the server holds a connection with this name carrying the group, so
        // tests that target the group do not race the handshake.
        await(() -> server.findConnection(name).map(connection -> connection.hasGroup(group)).orElse(false));
        return client;
    }

    @Test
    void pingPongAndBacklog() throws Exception {
        // Not started yet, so the packets sent below must be held and delivered once start
        // connects.
        PacketClient client = new PacketClient("backlog-1", "localhost", PacketRegistry.DEFAULT_PORT, new PacketRegistry());
        // Registered before sending, so the unnick cannot arrive unobserved.
        CompletableFuture<UnnickPacket> received = receive(proxy, UnnickPacket.class);
        client.sendPacket(new PingPacket(0, "backlog-1", List.of()));
        client.sendPacket(new UnnickPacket(ALICE).target(PacketTarget.group("proxy")));
        // Starting flushes the queued ping and unnick; the proxy receiving the unnick shows that
        // the held packet was routed by its group target.
        client.start();
        assertEquals(ALICE, get(received).getPlayer());

        long before = System.currentTimeMillis();
        // A ping carries a timestamp, the client name and its groups; the server replaces the
        // connection's groups with that list and answers with a Pong no older than the send time.
        Pong pong = get(client.sendPacket(new PingPacket(before, "backlog-1", List.of("lobby")), Pong.class));
        assertTrue(pong.getTime() >= before);
        assertEquals(List.of("lobby"), server.findConnection("backlog-1").get().getGroups());
        // Group changes made after connecting reach the server asynchronously.
        client.addGroup("bedwars");
        await(() -> server.findConnection("backlog-1").get().hasGroup("bedwars"));
        client.stop();
    }

    @Test
    void reconnectAttemptsReuseTheEventLoopThreads() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so connection attempts to that port are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PacketClient client = new PacketClient("retry-1", "localhost", closedPort, new PacketRegistry());
        // Starting against a refused port does not throw; the client keeps retrying in the
        // background.
        client.start();
        // A client that connects and then stops, used to show that stopping ends reconnect
        // attempts.
        PacketClient stopped = client("stopped-1", "spigot");
        stopped.stop();
        // attempts at 0, 15 and 25 s; the reconnect executor and the two event loop threads remain
        Thread.sleep(28000);
        assertEquals(3, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("PacketClient-retry-1")).count());
        // a stopped client does not reconnect
        assertTrue(server.findConnection("stopped-1").isEmpty());
    }

    @Test
    void requestsAreAnsweredByTheirTarget() throws Exception {
        // A server target is resolved by connection name, playerProxy reaches the proxy holding
        // Alice, and from the proxy playerServer reaches her game server; each answers "hi"
        // through KeyAnswer.
        assertEquals("hi", get(lobby.sendPacket(new SendGlobalMessagePacket(ALICE, "hi").target(PacketTarget.server("proxy-1")), String.class)));
        assertEquals("hi", get(lobby.sendPacket(new SendGlobalMessagePacket(ALICE, "hi").target(PacketTarget.playerProxy(ALICE)), String.class)));
        assertEquals("hi", get(proxy.sendPacket(new SendGlobalMessagePacket(ALICE, "hi").target(PacketTarget.playerServer(ALICE)), String.class)));

        // The key "error:boom" comes back as a failed future whose cause carries the message
        // "boom".
        ExecutionException error = assertThrows(ExecutionException.class,
                () -> get(lobby.sendPacket(new SendGlobalMessagePacket(ALICE, "error:boom").target(PacketTarget.server("proxy-1")), String.class)));
        assertEquals("boom", error.getCause().getMessage());
        // The answer is a String while Boolean is expected, and the future does not complete
        // within one second.
        assertThrows(TimeoutException.class, () -> lobby.sendPacket(new SendGlobalMessagePacket(ALICE, "hi")
                .target(PacketTarget.server("proxy-1")), Boolean.class).get(1, TimeUnit.SECONDS));

        // An unknown server name, and Bob, who never joined, give TargetNotFoundException for both
        // player targets.
        for (PacketTarget unknown : List.of(PacketTarget.server("nowhere"), PacketTarget.playerServer(BOB), PacketTarget.playerProxy(BOB))) {
            ExecutionException notFound = assertThrows(ExecutionException.class,
                    () -> get(lobby.sendPacket(new SendGlobalMessagePacket(ALICE, "hi").target(unknown), String.class)));
            assertInstanceOf(TargetNotFoundException.class, notFound.getCause());
        }
    }

    @Test
    void concurrentRequestsAreAllAnswered() throws Exception {
        // Two extra lobbies share the load, alternating by loop index.
        List<PacketClient> clients = List.of(client("lobby-4", "spigot"), client("lobby-5", "spigot"));
        Queue<CompletableFuture<?>> answers = new ConcurrentLinkedQueue<>();
        ExecutorService senders = Executors.newFixedThreadPool(16);
        // Each of the 40000 tasks sends two requests, a ping from the client and a message from
        // the server back to it, so 80000 answers are awaited.
        for (int i = 0; i < 40000; i++) {
            PacketClient client = clients.get(i % 2);
            senders.execute(() -> {
                answers.add(client.sendPacket(new PingPacket(0, client.getName(), List.of("spigot")), Pong.class));
                answers.add(server.sendPacket(server.findConnection(client.getName()).get(), new SendGlobalMessagePacket(ALICE, "hi"), String.class));
            });
        }
        senders.shutdown();
        // Sending must finish within 20 seconds and all answers within another 20; a failed or
        // missing answer makes get throw.
        assertTrue(senders.awaitTermination(20, TimeUnit.SECONDS));
        CompletableFuture.allOf(answers.toArray(CompletableFuture[]::new)).get(20, TimeUnit.SECONDS);
    }

    @Test
    void groupAndAllTargetsReachTheOthers() throws Exception {
        // Each receiver future is registered on the proxy before the lobby sends.
        CompletableFuture<SendGlobalMessagePacket> toGroup = receive(proxy, SendGlobalMessagePacket.class);
        lobby.sendPacket(new SendGlobalMessagePacket(BOB, "group").target(PacketTarget.group("proxy")));
        assertEquals("group", get(toGroup).getKey());

        CompletableFuture<UnnickPacket> toAll = receive(proxy, UnnickPacket.class);
        // The all target reaches the proxy too, not only members of one group.
        lobby.sendPacket(new UnnickPacket(BOB).target(PacketTarget.all()));
        assertEquals(BOB, get(toAll).getPlayer());
    }

    @Test
    void nicksAreReservedFreedAndDeleted() throws Exception {
        NickList nickList = Meybee.getInstance().getProvider(NickList.class);
        // Waits until the nick list has loaded the seeded nick.
        await(() -> nickList.entries().stream().anyMatch(entry -> entry.getNick().getUniqueId().equals(NICK)));
        // the only free nick is the test's own, unless rows are left in the table
        await(() -> nickList.entries().stream().filter(entry -> entry.getReservator().isEmpty()).count() == 1);

        // Bob's request gets the seeded nick, with its name and skin from the table.
        Nick nick = get(lobby.sendPacket(new RequestNickPacket(BOB, false), RequestNickPacketResponse.class)).getNick();
        assertEquals("TestNick", nick.getName());
        assertEquals("skin-value", nick.getSkin().getValue());
        assertEquals("skin-signature", nick.getSkin().getSignature());
        NickListEntry entry = nickList.entries().stream().filter(e -> e.getNick().getUniqueId().equals(NICK)).findFirst().get();
        // The entry now records Bob as its reservator.
        assertEquals(BOB, entry.reservator());

        // Unnicking frees the reservation asynchronously.
        lobby.sendPacket(new UnnickPacket(BOB));
        await(() -> entry.getReservator().isEmpty());

        get(lobby.sendPacket(new RequestNickPacket(BOB, true), RequestNickPacketResponse.class));
        // Registered before the delete, so the resulting unnick is caught on the lobby.
        CompletableFuture<UnnickPacket> unnick = receive(lobby, UnnickPacket.class);
        // The lowercase name still matches "TestNick"; deleting a reserved nick unnicks its holder
        // and drops the entry from the list.
        proxy.sendPacket(new DeleteNickPacket("testnick"));
        assertEquals(BOB, get(unnick).getPlayer());
        assertTrue(nickList.entries().stream().noneMatch(e -> e.getNick().getUniqueId().equals(NICK)));
    }

    @Test
    void userDataCarriesServersAndGroupPrefixes() throws Exception {
        // The "[A] " string among these arguments is the prefix that appears in the display names
        // below.
        Group group = new DatabaseGroup("admin", 100, "Admin", "prefix", "raw", "[A] ", "legacy", 'c', "red", true,
                new ColorTransitionCalculator(null), Group.Type.TEAM);
        // Every user this repository creates loads the admin group from a cache publisher, so each
        // looked-up user carries its prefix.
        CommonUserRepository repository = new CommonUserRepository() {
            @Override
            protected User createUser(UUID uuid) {
                User user = new CloudNetUser(uuid);
                user.getUserScope(User.GROUP_KEY).registerPublisher(0, new Publisher<>() {
                    @Override
                    public @NotNull CompletableFuture<Void> publish(UserScope<Group> userScope, Group value) {
                        // Publishing is accepted and ignored; only load matters here.
                        return emptyResult();
                    }

                    @Override
                    public @NotNull CompletableFuture<Group> load(@NotNull UserScope<Group> userScope) {
                        return CompletableFuture.completedFuture(group);
                    }

                    @Override
                    public @NotNull PublisherType getType() {
                        return PublisherType.CACHE;
                    }
                });
                return user;
            }
        };
        // A client in group "global", registered as the PacketClient provider before the lookups.
        PacketClient client = client("lobby-2", "global");
        Meybee.getInstance().registerProvider(PacketClient.class, client);

        // Alice is passed twice but yields one entry, so the result holds two users.
        OfflineUserData[] data = get(repository.getOnlineOrOfflineUserData(UserRepository.PrefixVisibility.ALL, ALICE, BOB, ALICE));
        assertEquals(2, data.length);
        for (OfflineUserData datum : data) {
            if (datum.getUniqueId().equals(ALICE)) {
                // Online users come back as OnlineUserData, with the server from the join and the
                // skin from the users table.
                OnlineUserData alice = (OnlineUserData) datum;
                assertEquals("lobby-1", alice.getCurrentServerName());
                assertEquals("[A] Alice", alice.getDisplayName());
                assertEquals("alice-signature", alice.getSkin().getSignature());
            } else {
                // Offline Bob still gets the prefix when visibility is ALL.
                assertInstanceOf(OfflineUserWithPrefix.class, datum);
                assertEquals("[A] Bob", datum.getDisplayName());
            }
        }
        // With FOR_ONLINE, offline Bob loses the group prefix and keeps only a leading formatting
        // code.
        OfflineUserData[] plain = get(repository.getOnlineOrOfflineUserData(UserRepository.PrefixVisibility.FOR_ONLINE, BOB));
        assertEquals("\u00a78Bob", plain[0].getDisplayName());
    }

    @Test
    void publishedValuesReachTheOtherServers() throws Exception {
        // lobby-3 applies incoming PublishValuePacket values through its own PacketCachePublisher.
        PacketClient receiver = client("lobby-3", "spigot");
        receiver.getPacketRegistry().registerListener(PublishValuePacket.class, new PacketCachePublisher<>(receiver), 0);
        UserScope<Nick> scope = Meybee.getInstance().getProvider(UserRepository.class).getUser(ALICE).getUserScope(User.NICK_KEY);
        // Publishes through lobby-1, and Alice's scope obtained above is then awaited for the
        // value.
        PacketCachePublisher<Nick> publisher = new PacketCachePublisher<>(lobby);

        publisher.publish(scope, new Nick(NICK, "Shadow", null, new PlayerTexture("value", "signature")));
        await(() -> scope.hasValueLoaded() && scope.getValueSyncSilent() != null && "Shadow".equals(scope.getValueSyncSilent().getName()));
        assertEquals("signature", scope.getValueSyncSilent().getSkin().getSignature());
        // Publishing null clears the value but leaves the scope loaded.
        publisher.publish(scope, null);
        await(() -> scope.hasValueLoaded() && scope.getValueSyncSilent() == null);
    }

    @Test
    void offlineMessagesFallBackToTheDatabase() throws Exception {
        proxy.getPacketRegistry().registerListener(SendOfflineMessagePacket.class, new PacketListener<>() {
            @Override
            public CompletableFuture<HandleResult> handle(PacketServerConnection connection, SendOfflineMessagePacket packet) {
                // the proxy delivers bans and leaves other messages unanswered
                return instantResult(continueHandling(packet.getType().equals("ban") ? true : null));
            }
        }, 0);
        // Sends through lobby-1 and writes a message to the database when it is not answered as
        // delivered.
        ClientOfflineMessenger messenger = new ClientOfflineMessenger(TestPlatform.database(), lobby);
        // Alice's ban is answered true and not stored, her mute is stored, and Bob's ban is stored
        // as well, making two rows in total.
        messenger.sendMessage(ALICE, "ban", "cheating", "30d");
        messenger.sendMessage(ALICE, "mute", "spam");
        messenger.sendMessage(BOB, "ban", "cheating", "30d");
        await(() -> sqlInt("SELECT COUNT(*) FROM offline_messages WHERE player IN ('" + ALICE + "', '" + BOB + "')") == 2);
        // Arguments are stored joined by "#;#", so "cheating" and "30d" become "cheating#;#30d".
        assertEquals(1, sqlInt("SELECT COUNT(*) FROM offline_messages WHERE player='" + BOB + "' AND type='ban' AND args='cheating#;#30d'"));
        assertEquals(1, sqlInt("SELECT COUNT(*) FROM offline_messages WHERE player='" + ALICE + "' AND type='mute'"));
    }

    @Test
    void cloudCacheUpdatesAndAnswersScopes() throws Exception {
        User alice = Meybee.getInstance().getProvider(UserRepository.class).getUser(ALICE);
        // Registered with the node's event manager; its three flags differ from those of the
        // publisher registered further down.
        CloudCachePublisher<Nick> silent = new CloudCachePublisher<>(false, true, false);
        node.getEventManager().registerListener(silent);
        UserScope<Nick> nickScope = alice.getUserScope(User.NICK_KEY);
        // With the scope cleared, loading through this publisher fails.
        nickScope.setValue(null);
        assertThrows(ExecutionException.class, () -> get(silent.load(nickScope)));

        // Publishing sets the local scope value at once, so it can be read without waiting.
        silent.publish(nickScope, new Nick(NICK, "Cached", null, new PlayerTexture("value", "signature")));
        assertEquals("Cached", nickScope.getValueSyncSilent().getName());
        UserScope<Locale> languageScope = alice.getUserScope(User.LANGUAGE_KEY);
        languageScope.setValue(Locale.US);
        // A default-constructed publisher also overwrites the scope, replacing US with GERMANY.
        new CloudCachePublisher<Locale>().publish(languageScope, Locale.GERMANY);
        assertEquals(Locale.GERMANY, languageScope.getValueSyncSilent());

        UserScope<Wallet> walletScope = alice.getUserScope(User.WALLET_KEY);
        walletScope.setValue(new Wallet());
        // An "update-user-scope" message on the "meybee" channel, naming the user and the scope
        // key, replaces the wallet from its custom JSON, giving 70 coins.
        node.getMessenger().sendChannelMessage("meybee", "update-user-scope", new JsonDocument()
                .append("custom-json", new JsonDocument().append("coins", 70).append("localId", UUID.randomUUID().toString()))
                .append("uniqueId", ALICE).append("scope-key", User.WALLET_KEY.getKey()));
        assertEquals(70, walletScope.getValueSyncSilent().getCurrency("coins").getValue());

        // Once this second publisher is listening, the load that failed earlier returns the cached
        // nick.
        node.getEventManager().registerListener(new CloudCachePublisher<>(false, false, true));
        assertEquals("Cached", get(silent.load(nickScope)).getName());

        // Publishing null leaves the scope loaded with a null value.
        silent.publish(nickScope, null);
        assertTrue(nickScope.hasValueLoaded());
        assertNull(nickScope.getValueSyncSilent());
    }

    @Test
    void shopOrdersAreCreditedAndReported(@TempDir Path folder) throws Exception {
        // Two orders: Alice's for 100 coins, and one for "Nobody", a name that matches no user.
        Path orders = folder.resolve("orders.json");
        Files.writeString(orders, "[{\"player\": \"Alice\", \"order_id\": 7, \"commands\": [\"currency:coins:100\"]},"
                + " {\"player\": \"Nobody\", \"order_id\": 8, \"commands\": [\"currency:coins:5\"]}]");
        // Port 0 lets the system pick a free port, which is read back with getPort.
        ShopServer shop = new ShopServer(0, "secret", orders);
        String url = "http://127.0.0.1:" + shop.getPort();
        // Registered before the check, so the lobby catches the processed packet.
        CompletableFuture<ShopItemProcessedPacket> processed = receive(lobby, ShopItemProcessedPacket.class);

        WooMinecraft wooMinecraft = new WooMinecraft(new Gson().fromJson("{\"url\": \"" + url + "\", \"key\": \"secret\"}", WooMinecraftConfig.class), server);
        // Returns true when an order was processed: Alice's order is credited, reported to the
        // lobby and removed from the file.
        assertTrue(wooMinecraft.check());
        ShopItemProcessedPacket packet = get(processed);
        assertEquals(ALICE, packet.getPlayer());
        assertEquals("coins", packet.getItemName());
        assertEquals("100", packet.getItemValue());
        await(() -> sqlInt("SELECT value FROM currencies WHERE player='" + ALICE + "' AND type='coins'") == 100);
        // Order 8 stays because its player is unknown, so the next check finds nothing to process
        // and returns false.
        assertTrue(Files.readString(orders).contains("\"order_id\":8") && !Files.readString(orders).contains("\"order_id\":7"));
        assertFalse(wooMinecraft.check());

        WooMinecraft wrongKey = new WooMinecraft(new Gson().fromJson("{\"url\": \"" + url + "\", \"key\": \"wrong\", \"prettyPermaLinks\": true}", WooMinecraftConfig.class), server);
        // A wrong key makes the check throw.
        assertThrows(Exception.class, wrongKey::check);
        shop.stop();
    }

    /**
     * Parses what TestPlatform.sqlString returns for the query as an int; a non-numeric result
     * throws NumberFormatException.
     */
    private static int sqlInt(String query) {
        return Integer.parseInt(sqlString(query));
    }

    /**
     * Registers a priority 1 listener that completes the future with the first matching packet;
     * later packets find it already complete, so it must be called before the packet can be sent.
     */
    private static <P extends Packet> CompletableFuture<P> receive(PacketClient client, Class<P> clazz) {
        CompletableFuture<P> received = new CompletableFuture<>();
        client.getPacketRegistry().registerListener(clazz, (SimplePacketListener<P>) (connection, packet) -> received.complete(packet), 1);
        return received;
    }

    /**
     * Answers a message request with its key, as a game server's listener would.
     */
    private static class KeyAnswer implements PacketListener<SendGlobalMessagePacket> {
        @Override
        public CompletableFuture<HandleResult> handle(PacketServerConnection connection, SendGlobalMessagePacket packet) {
            // The packet key becomes the request's answer, which is why requests expect a String,
            // and, as the error test shows, a key starting with "error:" reaches the sender as a
            // failure.
            return instantResult(continueHandling(packet.getKey()));
        }
    }

}
