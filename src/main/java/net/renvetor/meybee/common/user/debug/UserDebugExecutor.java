/*
 * Turns text arguments from a UserDebugger into reports about users and scope keys, sent back
 * through its sendMessage. execute dispatches on the argument count and on keywords. It either
 * lists the created default scope keys, or resolves a user with getUser and then shows that user,
 * pages through the user's scopes, reads one scope value, or shows a nick. Asynchronous results
 * are awaited with fixed timeouts of five or ten seconds. A failure while waiting only prints a
 * stack trace, so the debugger then gets no reply.
 */
package net.renvetor.meybee.common.user.debug;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.UserRepository;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.UserScopeKey;
import net.renvetor.meybee.api.user.scope.UserScopeKeyImpl;
import net.renvetor.meybee.api.user.scope.nick.Nick;

@SuppressWarnings("all")
public class UserDebugExecutor {

    /**
     * Resolved once, when the executor is constructed.
     */
    private final UserRepository userRepository = Meybee.getInstance().getProvider(UserRepository.class);

    public void execute(UserDebugger debugger, String[] args) {
        // True only for one or two arguments whose first is listdefaultscopekeys, matched ignoring
        // case; every other input falls through to the user commands below.
        if (!(args.length != 1 && args.length != 2 || !args[0].equalsIgnoreCase("listdefaultscopekeys"))) {
            int page;
            try {
                // The optional second argument is a one-based page, so no page means page 1.
                page = args.length == 2 ? Integer.parseInt(args[1]) : 1;
            } catch (NumberFormatException ignored) {
                debugger.sendMessage("Invalid page number");
                return;
            }
            executeScopeKeyList(debugger, UserScopeKeyImpl.CREATED_KEYS, page);
            return;
        }
        if (args.length > 0) {
            // Throws a RuntimeException when no user is found, and that exception propagates out
            // of execute.
            User user = this.getUser(args[0]);
            if (args.length == 1) {
                this.sendUserInfo(debugger, user);
                return;
            }
            // Only two or three arguments with getnickfor or listscopekeys in second place reach
            // those commands; any other second argument, or more than three arguments, is taken as
            // a scope key name.
            if (args.length != 2 && args.length != 3 || !args[1].equalsIgnoreCase("getnickfor")) {
                if (args.length != 2 && args.length != 3 || !args[1].equalsIgnoreCase("listscopekeys")) {
                    String scopeKeyName = args[1];
                    UserScope<Object> userScope = user.getUserScope(scopeKeyName);
                    if (userScope == null) {
                        debugger.sendMessage("Scope key not found");
                        return;
                    }
                    try {
                        debugger.sendMessage("Value: " + userScope.getValue().get(10, TimeUnit.SECONDS));
                    } catch (InterruptedException | ExecutionException | TimeoutException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // Pages hold eight scopes each; for example 20 scopes give three pages of 8, 8 and
                // 4, and listscopekeys 3 becomes index 2, showing the last 4. With no scopes there
                // are no pages, so every page number is rejected.
                List<List<UserScope>> pages = Lists.partition(new ArrayList<>(user.getAllUserScopes()), 8);
                int page = 0;
                if (args.length == 3) {
                    try {
                        page = Integer.parseInt(args[2]) - 1;
                    } catch (NumberFormatException ignored) {
                        debugger.sendMessage("Invalid page number");
                        return;
                    }
                }

                if (page < 0 || page >= pages.size()) {
                    debugger.sendMessage("Invalid page number");
                    return;
                }

                List<UserScope> pageList = pages.get(page);
                debugger.sendMessage("Scope Keys (" + (page + 1) + "/" + pages.size() + "):");
                debugger.sendMessage(pageList.stream()
                        .map(scope -> "- " + scope.getKey().getKey())
                        .toArray(String[]::new));
                return;
            }
            // With two arguments the user's real nick is shown; with a third, the nick the first
            // user has for the user named by that third argument.
            if (args.length == 2) {
                this.sendNick(debugger, user.getRealNick(), user);
                return;
            }
            User target = this.getUser(args[2]);
            this.sendNick(debugger, user.getNickFor(target), target);
        } else {
            debugger.sendMessage("Usage");
        }
    }

    /**
     * Resolves a user from a 36-character UUID string or, otherwise, from the first match of a
     * name search awaited for up to five seconds; no match or a failed search throws a
     * RuntimeException.
     */
    private User getUser(String input) {
        // Only the length is checked, so a 36-character text that is not a UUID makes
        // UUID.fromString throw IllegalArgumentException.
        if (input.length() == 36) {
            return this.userRepository.getOfflineUser(UUID.fromString(input));
        }

        try {
            List<User> users = this.userRepository.findUsers(input).get(5, TimeUnit.SECONDS);
            if (users.isEmpty()) throw new RuntimeException("user not found for: " + input);
            return users.get(0);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
            throw new RuntimeException("user not found for: " + input);
        }
    }

    private void sendUserInfo(UserDebugger debugger, User user) {
        debugger.sendMessage(
                "User is " + user
        );
        if (!this.userRepository.getOnlineUsers().contains(user)) {
            debugger.sendMessage("Note: user is offline user");
        }
    }

    private void executeScopeKeyList(UserDebugger debugger, List<UserScopeKey<?>> keys, int page) {
        // Execution continues, so with no keys the empty partition also fails the page check and
        // "Page not present. Max is 0" follows.
        if (keys.isEmpty()) debugger.sendMessage("No created keys");

        // Pages hold five keys each and are one-based here; for example 12 keys give pages of 5, 5
        // and 2, and page 3 reads partition index 2.
        List<List<UserScopeKey<?>>> partition = Lists.partition(keys, 5);

        int maxPage = partition.size();

        if (page < 1 || page > partition.size()) {
            debugger.sendMessage("Page not present. Max is " + maxPage);
            return;
        }

        keys = partition.get(page - 1);

        debugger.sendMessage(String.format("Keys (%d/%d):", page, maxPage));
        debugger.sendMessage(keys.stream()
                .map(key -> {
                            String value = String.format(
                                    "- Name: %s (%s)",
                                    key.getKey(),
                                    key.getType().getRawType().getName()
                            );

                            // Publisher lines are appended to the same message string, separated
                            // by newlines, after the key's name and type.
                            if (!key.getDefaultPublishers().isEmpty()){
                                value += String.format("  Publishers:\n%s",
                                        key.getDefaultPublishers().stream()
                                        .map(publisher -> String.format("  - %s (Type: %s)", publisher.getClass().getName(), publisher.getType()))
                                        .collect(Collectors.joining("\n"))
                                );
                            }

                            return value;
                        }
                )
                .toArray(size -> new String[size])
        );
    }

    private void sendNick(UserDebugger debugger, CompletableFuture<Nick> nickFuture, User user) {
        try {
            // Waits up to ten seconds; a null result is reported as such instead of being printed
            // field by field.
            Nick nick = nickFuture.get(10, TimeUnit.SECONDS);
            if (nick == null) {
                debugger.sendMessage("Nick is null");
            } else {
                debugger.sendMessage(
                        "Name: " + nick.getName(),
                        "Display Name: " + nick.getDisplayName(),
                        "UUID: " + nick.getUniqueId(),
                        "Group Name: " + nick.getGroupName(),
                        "Skin Present?: " + (nick.getSkin() != null)
                );
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
    }
}
