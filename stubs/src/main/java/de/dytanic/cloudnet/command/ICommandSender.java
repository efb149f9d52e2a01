// Stand-in for the CloudNet v3 command sender.
package de.dytanic.cloudnet.command;

public interface ICommandSender {
    void sendMessage(String message);
}
