// Stand-in for the LuckPerms plug-in, the implementation behind LuckPermsProvider.get(): groups
// with their permission maps and users with a primary group, kept in memory. It answers only the
// calls Meybee makes and registers itself with the real API jar.
package luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

public class LuckPermsStandIn {

    private final Map<String, Map<String, Boolean>> groups = new ConcurrentHashMap<>();
    /**
     * The stored primary groups, as the plug-in's storage holds them.
     */
    private final Map<UUID, String> primaryGroups = new ConcurrentHashMap<>();
    private final Map<UUID, User> loadedUsers = new ConcurrentHashMap<>();

    /**
     * The plug-in registers itself when it enables; here this call must run before any
     * LuckPermsProvider.get().
     */
    public static LuckPermsStandIn register() throws ReflectiveOperationException {
        LuckPermsStandIn standIn = new LuckPermsStandIn();
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, standIn.luckPerms());
        return standIn;
    }

    public void addGroup(String name, Map<String, Boolean> permissions) {
        this.groups.put(name, permissions);
    }

    public void setPrimaryGroup(UUID uniqueId, String group) {
        this.primaryGroups.put(uniqueId, group);
    }

    public String getPrimaryGroup(UUID uniqueId) {
        return this.primaryGroups.get(uniqueId);
    }

    private LuckPerms luckPerms() {
        UserManager userManager = proxy(UserManager.class, (name, args) -> switch (name) {
            case "loadUser" -> CompletableFuture.completedFuture(this.loadedUsers.computeIfAbsent((UUID) args[0], this::user));
            case "isLoaded" -> this.loadedUsers.containsKey((UUID) args[0]);
            case "getUser" -> this.loadedUsers.get((UUID) args[0]);
            default -> throw new UnsupportedOperationException(name);
        });
        GroupManager groupManager = proxy(GroupManager.class, (name, args) -> switch (name) {
            case "loadAllGroups" -> CompletableFuture.completedFuture(null);
            case "getLoadedGroups" -> this.groups.keySet().stream().map(this::group).collect(Collectors.toSet());
            default -> throw new UnsupportedOperationException(name);
        });
        return proxy(LuckPerms.class, (name, args) -> switch (name) {
            case "getUserManager" -> userManager;
            case "getGroupManager" -> groupManager;
            default -> throw new UnsupportedOperationException(name);
        });
    }

    private Group group(String groupName) {
        CachedPermissionData permissionData = proxy(CachedPermissionData.class, (name, args) -> switch (name) {
            case "getPermissionMap" -> this.groups.get(groupName);
            default -> throw new UnsupportedOperationException(name);
        });
        CachedDataManager cachedData = proxy(CachedDataManager.class, (name, args) -> switch (name) {
            case "getPermissionData" -> permissionData;
            default -> throw new UnsupportedOperationException(name);
        });
        return proxy(Group.class, (name, args) -> switch (name) {
            case "getName" -> groupName;
            case "getCachedData" -> cachedData;
            default -> throw new UnsupportedOperationException(name);
        });
    }

    /**
     * A loaded user: its primary group changes in memory and is stored at once.
     */
    private User user(UUID uniqueId) {
        return proxy(User.class, (name, args) -> switch (name) {
            case "getPrimaryGroup" -> this.primaryGroups.getOrDefault(uniqueId, "default");
            // Always succeeds and is stored at once; in LuckPerms it fails unless the user already
            // inherits that group, and the change persists only after UserManager.saveUser.
            case "setPrimaryGroup" -> {
                this.primaryGroups.put(uniqueId, (String) args[0]);
                yield DataMutateResult.SUCCESS;
            }
            default -> throw new UnsupportedOperationException(name);
        });
    }

    /**
     * Every method the answers do not name throws UnsupportedOperationException, unlike the
     * LuckPerms plug-in, which implements all of them.
     */
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> switch (method.getName()) {
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            case "toString" -> type.getSimpleName();
            default -> answers.apply(method.getName(), args);
        }));
    }
}
