// Stand-in for the CloudNet v3 node: the host's part only. It loads a module jar in a class
// loader of its own, runs its LOADED and STARTED tasks, knows the services named after the jar as
// running, then reads console lines. The lines "join <name> <uuid> <proxy> <server>" and
// "quit <uuid>" stand in for the proxies that report players to the bridge, "as <name> <command
// line>" for an online player who types a command; every other line goes to the command map.
package de.dytanic.cloudnet;

import de.dytanic.cloudnet.command.CommandMap;
import de.dytanic.cloudnet.command.ICommandSender;
import de.dytanic.cloudnet.common.document.gson.JsonDocument;
import de.dytanic.cloudnet.driver.CloudNetDriver;
import de.dytanic.cloudnet.driver.module.ModuleLifeCycle;
import de.dytanic.cloudnet.driver.module.ModuleTask;
import de.dytanic.cloudnet.ext.bridge.event.BridgeProxyPlayerDisconnectEvent;
import de.dytanic.cloudnet.ext.bridge.event.BridgeProxyPlayerLoginSuccessEvent;
import de.dytanic.cloudnet.ext.bridge.player.ICloudPlayer;
import de.dytanic.cloudnet.ext.bridge.player.IPlayerManager;
import de.dytanic.cloudnet.ext.bridge.player.NetworkConnectionInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class CloudNet extends CloudNetDriver {

    private final CommandMap commandMap = new CommandMap();
    private final IPlayerManager playerManager = new IPlayerManager(this.getCloudServiceProvider());

    public CloudNet() {
        this.getServicesRegistry().registerService(IPlayerManager.class, this.playerManager);
    }

    public static CloudNet getInstance() {
        return (CloudNet) CloudNetDriver.getInstance();
    }

    public CommandMap getCommandMap() {
        return this.commandMap;
    }

    public static void main(String[] args) throws Exception {
        CloudNet node = new CloudNet();
        node.loadModule(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, CloudNet.class.getClassLoader()));
        for (int i = 1; i < args.length; i++) {
            node.getCloudServiceProvider().getOrCreateService(args[i]);
        }
        ICommandSender console = System.out::println;
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.isBlank()) {
                node.handleConsoleLine(console, line);
            }
        }
    }

    /**
     * Reads main from the module.json the loader finds and runs the LOADED, then the STARTED tasks.
     */
    public Object loadModule(ClassLoader loader) throws Exception {
        JsonDocument moduleJson;
        try (InputStream in = loader.getResourceAsStream("module.json")) {
            moduleJson = JsonDocument.newDocument(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Object module = Class.forName(moduleJson.getString("main"), true, loader).getConstructor().newInstance();
        for (ModuleLifeCycle lifeCycle : ModuleLifeCycle.values()) {
            for (Method method : module.getClass().getMethods()) {
                ModuleTask task = method.getAnnotation(ModuleTask.class);
                if (task != null && task.event() == lifeCycle) {
                    method.invoke(module);
                }
            }
        }
        return module;
    }

    public void handleConsoleLine(ICommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        if (parts[0].equals("join") && parts.length == 5) {
            NetworkConnectionInfo info = this.playerManager.join(parts[1], UUID.fromString(parts[2]), parts[3], parts[4]);
            this.getEventManager().callEvent(new BridgeProxyPlayerLoginSuccessEvent(info));
        } else if (parts[0].equals("quit") && parts.length == 2) {
            NetworkConnectionInfo info = this.playerManager.quit(UUID.fromString(parts[1]));
            if (info != null) this.getEventManager().callEvent(new BridgeProxyPlayerDisconnectEvent(info));
        } else if (parts[0].equals("as") && parts.length > 2) {
            ICloudPlayer player = this.playerManager.getFirstOnlinePlayer(parts[1]);
            if (player == null) {
                sender.sendMessage("Player not online: " + parts[1]);
                return;
            }
            this.playerManager.setConsole(sender);
            if (!this.commandMap.dispatchCommand((ICommandSender) player, line.trim().split("\\s+", 3)[2])) {
                sender.sendMessage("Command not found: " + parts[2]);
            }
        } else if (!this.commandMap.dispatchCommand(sender, line)) {
            sender.sendMessage("Command not found: " + parts[0]);
        }
    }
}
