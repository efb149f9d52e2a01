package net.renvetor.meybee.common.user.debug;

/**
 * Receiver of all output written by UserDebugExecutor.
 */
public interface UserDebugger {
    /**
     * Sends message to the debugger
     * @param message message to be send
     */
    void sendMessage(String... message);
}
