/*
 * Mutable set of per-player nick preferences: six boolean flags plus a preferred group name.
 * getPreferredGroup resolves that name through the GroupRepository provider, trying it as an id
 * first and then as a name.
 */
package net.renvetor.meybee.api.user.scope.nick;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.permission.Group;
import net.renvetor.meybee.api.permission.GroupRepository;

public class NickSettings {

    private boolean permanentNick;

    private boolean autoNick;

    private String preferredGroupName;

    private boolean unnickEndOfGame;

    private boolean revealNickedPlayers;

    private boolean showNickHint;

    private boolean streaming;

    /**
     * The parameters are positional, in the order permanentNick, autoNick, preferredGroupName,
     * unnickEndOfGame, revealNickedPlayers, showNickHint, streaming; the booleans are easy to swap
     * by mistake.
     */
    public NickSettings(boolean permanentNick, boolean autoNick, String preferredGroupName, boolean unnickEndOfGame, boolean revealNickedPlayers, boolean showNickHint, boolean streaming) {
        this.permanentNick = permanentNick;
        this.autoNick = autoNick;
        this.preferredGroupName = preferredGroupName;
        this.unnickEndOfGame = unnickEndOfGame;
        this.revealNickedPlayers = revealNickedPlayers;
        this.showNickHint = showNickHint;
        this.streaming = streaming;
    }

    /**
     * Leaves every flag false and preferredGroupName null.
     */
    public NickSettings() {

    }

    public String getPreferredGroupName() {
        return preferredGroupName;
    }

    public Group getPreferredGroup() {
        GroupRepository groupRepository = Meybee.getInstance().getProvider(GroupRepository.class);
        // Because this uses orElse, the name lookup runs even when the id lookup succeeds; the
        // result is still the id match first, then the name match, then null.
        return groupRepository.getGroupByID(this.preferredGroupName)
                .orElse(groupRepository.getGroupByName(this.preferredGroupName).orElse(null));
    }

    public void setPreferredGroupName(String preferredGroupName) {
        this.preferredGroupName = preferredGroupName;
    }

    public boolean isUnnickEndOfGame() {
        return unnickEndOfGame;
    }

    public void setUnnickEndOfGame(boolean unnickEndOfGame) {
        this.unnickEndOfGame = unnickEndOfGame;
    }

    public boolean isPermanentNick() {
        return this.permanentNick;
    }

    public void setPermanentNick(boolean permanentNick) {
        this.permanentNick = permanentNick;
    }

    public boolean isAutoNick() {
        return this.autoNick;
    }

    public void setAutoNick(boolean autoNick) {
        this.autoNick = autoNick;
    }

    public boolean isRevealNickedPlayers() {
        return this.revealNickedPlayers;
    }

    public void setRevealNickedPlayers(boolean revealNickedPlayers) {
        this.revealNickedPlayers = revealNickedPlayers;
    }

    public boolean isShowNickHint() {
        return this.showNickHint;
    }

    public void setShowNickHint(boolean showNickHint) {
        this.showNickHint = showNickHint;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

}
