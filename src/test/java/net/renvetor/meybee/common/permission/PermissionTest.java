/*
 * Integration test for the LuckPerms-backed group repository on TestPlatform's database. Rows in
 * permission_groups are matched to LuckPerms groups by name. A user's group comes from the
 * LuckPerms primary group, groups serialize as their id, and nick visibility depends on rank and
 * the viewer's reveal setting. @BeforeAll seeds LuckPerms and the tables before building the
 * repository, and @AfterAll deletes those rows by fixed group ids and the three player UUIDs.
 */
package net.renvetor.meybee.common.permission;

import static net.renvetor.meybee.common.TestPlatform.await;
import static net.renvetor.meybee.common.TestPlatform.get;
import static net.renvetor.meybee.common.TestPlatform.sql;
import static net.renvetor.meybee.common.TestPlatform.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.json.GsonProvider;
import net.renvetor.meybee.api.permission.Group;
import net.renvetor.meybee.api.permission.GroupRepository;
import net.renvetor.meybee.api.user.User;
import net.renvetor.meybee.api.user.scope.nick.Nick;
import net.renvetor.meybee.api.user.scope.publisher.PublisherType;
import net.renvetor.meybee.common.TestPlatform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PermissionTest {

    /**
     * Random UUIDs keep reruns from clashing with rows left behind. TEAM and TEAM_MATE get admin
     * as primary group, and PLAYER gets default.
     */
    private static final UUID TEAM = UUID.randomUUID();
    private static final UUID TEAM_MATE = UUID.randomUUID();
    private static final UUID PLAYER = UUID.randomUUID();

    private static GroupRepository groups;

    @BeforeAll
    static void start() throws Exception {
        TestPlatform.start();
        // admin grants meybee.ban explicitly and denies meybee.kick.
        TestPlatform.luckPerms.addGroup("admin", Map.of("meybee.ban", true, "meybee.kick", false));
        TestPlatform.luckPerms.addGroup("default", Map.of());
        TestPlatform.luckPerms.setPrimaryGroup(TEAM, "admin");
        TestPlatform.luckPerms.setPrimaryGroup(TEAM_MATE, "admin");
        TestPlatform.luckPerms.setPrimaryGroup(PLAYER, "default");
        // The row player carries the name default, matching the LuckPerms group of that name.
        // Ghost has no LuckPerms group. TEAM_MATE gets no users row and no active nick. Only TEAM
        // is nicked, as Shadow.
        sql("INSERT INTO permission_groups VALUES ('admin', 100, 'Admin', '<red>A', 'A', '[A] ', '§cA', 'c', 'red', 1, 'TEAM'),"
                        + " ('player', 1, 'default', '', '', '', '', '7', 'gray', 0, 'PLAYER'), ('ghost', 50, 'Ghost', '', '', '', '', 'b', 'aqua', 0, 'PLAYER')",
                "INSERT INTO permission_group_color_transitions VALUES ('admin', 'red', 'gold', 40, 20, 0.1, 0.9, 'LEFT_TO_RIGHT', 1)",
                "INSERT INTO users VALUES ('" + TEAM + "', 'TeamMember', 1, 'team-value', 'team-signature'),"
                        + " ('" + PLAYER + "', 'Player', 1, 'player-value', 'player-signature')",
                "INSERT INTO active_nicks VALUES ('" + TEAM + "', '" + UUID.randomUUID() + "', 'Shadow', 'player', 'nick-value', 'nick-signature')");
        // The repository is built after the rows exist. Ghost is expected to be left out, so the
        // wait is for two groups.
        groups = new LuckPermsGroupRepository(TestPlatform.database());
        Meybee.getInstance().registerProvider(GroupRepository.class, groups);
        // The wait is needed because the loaded groups appear asynchronously, and assertions made
        // sooner could see an empty list.
        await(() -> groups.getTotalGroups().size() == 2);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Also removes the broken row from the load-failure test, and any nick_settings rows the
        // tests created.
        sql("DELETE FROM permission_groups WHERE id IN ('admin', 'player', 'ghost', 'broken')",
                "DELETE FROM permission_group_color_transitions WHERE group_id='admin'",
                "DELETE FROM users WHERE player IN ('" + TEAM + "', '" + PLAYER + "')",
                "DELETE FROM active_nicks WHERE player='" + TEAM + "'",
                "DELETE FROM nick_settings WHERE player IN ('" + TEAM + "', '" + TEAM_MATE + "', '" + PLAYER + "')");
    }

    private static Group group(String id) {
        // orElseThrow makes an unknown id fail the test at once.
        return groups.getGroupByID(id).orElseThrow();
    }

    @Test
    void groupsAreJoinedWithLuckPerms() {
        assertEquals(List.of("admin", "player"), groups.getTotalGroups().stream().map(Group::getID).sorted().toList());
        assertEquals("player", groups.getGroupByName("default").orElseThrow().getID());
        assertTrue(group("admin").hasPermission("meybee.ban"));
        assertFalse(group("admin").hasPermission("meybee.kick"));
        // A permission that is absent reads as false, just like one denied explicitly.
        assertFalse(group("admin").hasPermission("meybee.other"));
        assertEquals('c', group("admin").getLegacyColorCode());
        assertEquals(Group.Type.TEAM, group("admin").getType());
    }

    @Test
    void anUnreadableGroupRowFailsTheLoad() throws Exception {
        // A type name that is not a Group.Type value.
        sql("INSERT INTO permission_groups VALUES ('broken', 1, 'Broken', '', '', '', '', '7', 'gray', 0, 'NO_SUCH_TYPE')");
        // A fresh repository loads straight from the table, so the shared repository is not
        // affected.
        CompletableFuture<Collection<Group>> load = new CommonGroupRepository(TestPlatform.database()) {
        }.loadGroupsFromDatabase();
        ExecutionException error = assertThrows(ExecutionException.class, () -> get(load));
        // The row's failure reaches the future as an IllegalArgumentException cause.
        assertInstanceOf(IllegalArgumentException.class, error.getCause());
    }

    @Test
    void userGroupComesFromThePrimaryGroup() throws Exception {
        assertEquals(group("admin"), get(user(TEAM).getUserScope(User.GROUP_KEY).loadValue()));
        assertEquals(group("player"), get(user(PLAYER).getUserScope(User.GROUP_KEY).loadValue()));
        UUID unknown = UUID.randomUUID();
        // A primary group that no loaded group matches makes loading the group scope fail.
        TestPlatform.luckPerms.setPrimaryGroup(unknown, "nope");
        assertThrows(ExecutionException.class, () -> get(user(unknown).getUserScope(User.GROUP_KEY).loadValue()));

        get(user(unknown).getUserScope(User.GROUP_KEY).publish(PublisherType.DATABASE, group("player")));
        assertEquals("player", TestPlatform.luckPerms.getPrimaryGroup(unknown));
    }

    @Test
    void groupsAreWrittenAsTheirId() {
        Gson gson = Meybee.getInstance().getProvider(GsonProvider.class).createGson();
        String json = gson.toJson(group("admin"), Group.class);
        // Whitespace is stripped so that pretty printing does not matter. Only the id is written.
        assertEquals("{\"id\":\"admin\"}", json.replaceAll("\\s", ""));
        assertEquals(group("admin"), gson.fromJson(json, Group.class));
        // Ghost is not a loaded group, so reading it fails.
        assertThrows(JsonParseException.class, () -> gson.fromJson("{\"id\": \"ghost\"}", Group.class));
    }

    @Test
    void nicksAreHiddenByRank() throws Exception {
        User team = user(TEAM);
        // isNicked stays false until the nick scope has been loaded.
        assertFalse(team.isNicked());
        get(team.getUserScope(User.NICK_KEY).loadValue());
        assertTrue(team.isNicked());
        get(user(PLAYER).getUserScope(User.NICK_KEY).loadValue());
        assertFalse(user(PLAYER).isNicked());

        // PLAYER ranks below TEAM, so it gets the nick Shadow along with the nick's skin value.
        assertFalse(get(team.canSeeRealNick(user(PLAYER))));
        Nick seenByPlayer = get(team.getNickFor(user(PLAYER)));
        assertEquals("Shadow", seenByPlayer.getName());
        assertEquals("nick-value", seenByPlayer.getSkin().getValue());

        // an equal rank is not enough for a team member's nick: the other must reveal nicks
        assertEquals("Shadow", get(team.getNickFor(user(TEAM_MATE))).getName());
        sql("UPDATE nick_settings SET reveal_nicked_players=1 WHERE player='" + TEAM_MATE + "'");
        // The row was changed directly in SQL, so the cached value is dropped to force a reload.
        user(TEAM_MATE).getUserScope(User.NICK_SETTINGS_KEY).invalidateValue();
        // The real nick carries the users row name, the group name admin and the real skin
        // signature.
        Nick real = get(team.getNickFor(user(TEAM_MATE)));
        assertTrue(real.isReal());
        assertEquals("TeamMember", real.getName());
        assertEquals("admin", real.getGroupName());
        assertEquals("team-signature", real.getSkin().getSignature());

        // PLAYER has no active nick, so this check is expected to be true.
        assertTrue(get(user(PLAYER).canSeeRealNick(team)));
        // A user who is not nicked sees their own real name.
        assertEquals("Player", get(user(PLAYER).getNickFor(user(PLAYER))).getName());
    }
}
