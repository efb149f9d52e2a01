/*
 * Builds the Netty channel setup shared by server and client: NIO event loops and channel classes,
 * plus a handler chain that frames bytes by a four byte length, turns frames into packets and
 * back, and passes packets to the caller's handler. The codec resolves packet ids through the
 * registry in both directions, so both ends need the same registrations.
 */
package net.renvetor.meybee.api.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;
import java.util.concurrent.ThreadFactory;

import net.renvetor.meybee.api.protocol.atarget.PacketTarget;

/**
 * The channel setup both ends share. A frame is a four byte length and then the packet: its
 * registry id, a flag and the target when there is one, then its body.
 */
public final class PacketPipeline {

  /**
   * Only static helpers; the class is never instantiated.
   */
  private PacketPipeline() {
  }

  public static EventLoopGroup newEventLoopGroup(int threads, ThreadFactory threadFactory) {
    return new NioEventLoopGroup(threads, threadFactory);
  }

  public static Class<? extends ServerChannel> getServerChannel() {
    return NioServerSocketChannel.class;
  }

  public static Class<? extends Channel> getClientChannel() {
    return NioSocketChannel.class;
  }

  public static void prepare(ChannelPipeline pipeline, PacketRegistry registry, ChannelHandler handler) {
    // Decoder arguments: frames up to Integer.MAX_VALUE bytes, the length at offset 0 in 4 bytes,
    // no adjustment, and those 4 bytes stripped, so the codec sees only the packet. Inbound data
    // runs through decoder then codec; outbound buffers from the codec pass back through the
    // prepender, which adds the length.
    pipeline.addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4),
        new LengthFieldPrepender(4), new PacketCodec(registry), handler);
  }

  private static class PacketCodec extends MessageToMessageCodec<ByteBuf, Packet> {
    private final PacketRegistry registry;

    PacketCodec(PacketRegistry registry) {
      this.registry = registry;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Packet packet, List<Object> out) {
      ByteBuf buf = ctx.alloc().buffer();
      out.add(buf);
      Packet.writeVarInt(this.registry.getPacketId(packet), buf);
      // The flag tells decode whether a target follows, so a packet without a target costs one
      // byte here.
      buf.writeBoolean(packet.getTarget() != null);
      if (packet.getTarget() != null) packet.getTarget().write(buf);
      packet.write(new PacketContext(buf, this.registry));
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
      // createPacket yields an empty packet for the id; the target and the body are then read from
      // the rest of the frame in the same order encode wrote them.
      Packet packet = this.registry.createPacket(Packet.readVarInt(buf));
      if (buf.readBoolean()) packet.target(new PacketTarget(buf));
      packet.read(new PacketContext(buf, this.registry));
      out.add(packet);
    }
  }
}
