/*
 * Backs a user's Group scope with the primary group stored in LuckPerms. publish loads the
 * LuckPerms user and sets its primary group to the group's ID. load reads the primary group and
 * maps it to a Group through the GroupRepository.
 */
package net.renvetor.meybee.common.user.scope;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.permission.Group;
import net.renvetor.meybee.api.permission.GroupRepository;
import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.publisher.Publisher;
import net.renvetor.meybee.api.user.scope.publisher.PublisherType;

import org.jetbrains.annotations.NotNull;

public class LuckPermsGroupPublisher implements Publisher<Group> {

    /**
     * Obtained from LuckPermsProvider when this publisher is constructed.
     */
    private final LuckPerms api = LuckPermsProvider.get();

    @Override
    public @NotNull CompletableFuture<Void> publish(UserScope<Group> userScope, Group value) {
        // The returned future completes after the primary group has been set on the loaded
        // LuckPerms user.
        return this.api.getUserManager().loadUser(userScope.getUser().getUniqueId())
                       .thenAccept(lpUser -> lpUser.setPrimaryGroup(value.getID()));
    }

    @Override
    public @NotNull CompletableFuture<Group> load(@NotNull UserScope<Group> userScope) {
        return this.getLuckPermsUser(userScope.getUser().getUniqueId()).thenCompose(lpUser -> {
            GroupRepository groupRepository = Meybee.getInstance().getProvider(GroupRepository.class);
            String primaryGroup = lpUser.getPrimaryGroup();
            // The primary group text is first tried as a group ID, then as a group name; if
            // neither matches, the future from noResult is returned.
            Optional<Group> optionalGroup = groupRepository.getGroupByID(primaryGroup);
            if (optionalGroup.isPresent()) {
                return CompletableFuture.completedFuture(optionalGroup.get());
            }

            optionalGroup = groupRepository.getGroupByName(primaryGroup);
            return optionalGroup.map(CompletableFuture::completedFuture).orElseGet(this::noResult);

        });
    }

    private CompletableFuture<User> getLuckPermsUser(UUID uniqueId) {
        // An already loaded LuckPerms user is returned at once; otherwise it is loaded
        // asynchronously.
        if (this.api.getUserManager().isLoaded(uniqueId)) {
            return CompletableFuture.completedFuture(this.api.getUserManager().getUser(uniqueId));
        } else {
            return this.api.getUserManager().loadUser(uniqueId);
        }
    }

    @Override
    public @NotNull PublisherType getType() {
        return PublisherType.DATABASE;
    }
}
