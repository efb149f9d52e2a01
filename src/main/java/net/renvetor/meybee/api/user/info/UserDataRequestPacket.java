/*
 * Protocol request for data on a set of users, with the prefix visibility to apply. write emits
 * the visibility ordinal as a VarInt, then the UUID count as a VarInt, then each UUID; read
 * consumes the same fields in the same order and checks both numbers before using them.
 */
package net.renvetor.meybee.api.user.info;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.renvetor.meybee.api.protocol.Packet;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;
import net.renvetor.meybee.api.user.UserRepository;

public class UserDataRequestPacket extends Packet {

	private UserRepository.PrefixVisibility prefixVisibility;
	private UUID[] uuids;

	public UserDataRequestPacket(UserRepository.PrefixVisibility prefixVisibility, UUID[] uuids) {
		this.prefixVisibility = prefixVisibility;
		this.uuids = uuids;
	}

	public UserDataRequestPacket() {}

	@Override
	public void write(ByteBuf buf) throws PacketReadWriteException {
		// Sent as the enum ordinal, so reordering or inserting PrefixVisibility constants changes
		// how values are read on the other side.
		this.writeVarInt(this.prefixVisibility.ordinal(), buf);
		this.writeVarInt(this.uuids.length, buf);
		for (UUID uuid : this.uuids) {
			this.writeUUID(buf, uuid);
		}
	}

	@Override
	public void read(ByteBuf buf) throws PacketReadWriteException {
		UserRepository.PrefixVisibility[] visibilities = UserRepository.PrefixVisibility.values();
		int ordinal = this.readVarInt(buf);
		// With three constants only 0 to 2 pass; 3 or a negative value throws before the array is
		// indexed.
		if (ordinal < 0 || ordinal >= visibilities.length) {
			throw new IndexOutOfBoundsException("Invalid prefix visibility ordinal: " + ordinal);
		}
		this.prefixVisibility = visibilities[ordinal];
		int length = this.readVarInt(buf);
		// Bounds the array size by the bytes left in the buffer, so a huge or negative count fails
		// before allocation; e.g. count 1000 with 50 readable bytes throws.
		if (length < 0 || length > buf.readableBytes()) {
			throw new IndexOutOfBoundsException("Invalid uuid count: " + length);
		}
		this.uuids = new UUID[length];
		for (int i = 0; i < this.uuids.length; i++) {
			this.uuids[i] = this.readUUID(buf);
		}
	}

	public UserRepository.PrefixVisibility getPrefixVisibility() {
		return prefixVisibility;
	}

	public UUID[] getUUIDs() {
		return uuids;
	}
}
