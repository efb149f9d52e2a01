/*
 * Serializes a Result as the status ordinal, a presence boolean, and the data object only when
 * that boolean is true; read mirrors that order.
 */
package net.renvetor.meybee.api.protocol.result;

import net.renvetor.meybee.api.protocol.PacketContext;
import net.renvetor.meybee.api.protocol.PacketObjectTranslator;
import net.renvetor.meybee.api.protocol.exception.PacketReadWriteException;

public class ResultPacketTranslator implements PacketObjectTranslator<Result> {

    @Override
    public void write(PacketContext ctx, Result result) throws PacketReadWriteException {
        ctx.writeInt(result.getStatus().ordinal());
        ctx.writeBoolean(result.containsData());
        if (result.containsData()) {
            ctx.writeObject(result.getRawData());
        }
    }

    @Override
    public Result read(PacketContext ctx) throws PacketReadWriteException {
        // Indexes Status.values() by the stored ordinal, so reordering Status constants changes
        // the meaning of every encoded result; ordinal 0 decodes to whichever constant is declared
        // first.
        Status status = Status.values()[ctx.readInt()];
        if (ctx.readBoolean()) {
            return Result.create(status, ctx.readObject());
        } else {
            return Result.create(status);
        }
    }
}
