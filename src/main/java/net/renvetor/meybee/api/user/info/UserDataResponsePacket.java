/*
 * Protocol reply carrying user data snapshots. Each entry is written as UUID, last name, last
 * online time as a VarLong, skin value, skin signature and an online flag, and online entries then
 * add prefix and current server name. read decodes in the same order and uses the flag to build
 * either OnlineUser or OfflineUser, so any other subclass comes back as one of these two.
 */
package net.renvetor.meybee.api.user.info;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;
import net.renvetor.meybee.api.user.scope.texture.PlayerTexture;

public class UserDataResponsePacket extends Packet {

	private OfflineUserData[] userData;

	public UserDataResponsePacket(OfflineUserData[] userData) {
		this.userData = userData;
	}

	public UserDataResponsePacket() {

	}

	@Override
	public void write(ByteBuf buf) throws PacketReadWriteException {
		this.writeVarInt(this.userData.length, buf);
		for (OfflineUserData userDatum : this.userData) {
			this.writeUUID(buf, userDatum.getUniqueId());
			this.writeString(buf, userDatum.getLastName());
			this.writeVarLong(userDatum.getLastOnlineTime(), buf);
			this.writeString(buf, userDatum.getSkin().getValue());
			this.writeString(buf, userDatum.getSkin().getSignature());
			// The flag tells read whether the two OnlineUserData strings follow, so it must be
			// written before them.
			buf.writeBoolean(userDatum.isOnline());

			if (userDatum instanceof OnlineUserData onlineUserData) {
				this.writeString(buf, onlineUserData.getPrefix());
				this.writeString(buf, onlineUserData.getCurrentServerName());
			}
		}
	}

	@Override
	public void read(ByteBuf buf) throws PacketReadWriteException {
		int length = this.readVarInt(buf);
		// Rejects a negative count, or one larger than the remaining bytes, before allocating the
		// array.
		if (length < 0 || length > buf.readableBytes()) {
			throw new IndexOutOfBoundsException("Invalid user data count: " + length);
		}
		this.userData = new OfflineUserData[length];
		for (int i = 0; i < this.userData.length; i++) {
			UUID uuid = this.readUUID(buf);
			String lastName = this.readString(buf);
			long lastOnlineTime = this.readVarLong(buf);
			// Java evaluates arguments left to right, so the first string read becomes the value
			// and the second the signature, matching the write order.
			PlayerTexture skin = new PlayerTexture(this.readString(buf), this.readString(buf));
			// False means no prefix or server name were written, so an OfflineUser is built from
			// the fields already read.
			if (buf.readBoolean()) {
				String prefix = this.readString(buf);
				String currentServerName = this.readString(buf);
				this.userData[i] = new OnlineUser(uuid, lastName, lastOnlineTime, skin, prefix, currentServerName);
			} else {
				this.userData[i] = new OfflineUser(uuid, lastName, lastOnlineTime, skin);
			}
		}
	}

	public OfflineUserData[] getUserData() {
		return userData;
	}
}
