/*
 * Encrypts each outbound buffer through a VelocityCipher. The buffer is first made compatible with
 * the cipher, then transformed in place and handed on. Ownership of the resulting buffer passes to
 * the next handler; on failure it is released here.
 */
package de.ixdelor.protocol.netty.cipher;

import com.velocitypowered.natives.encryption.VelocityCipher;
import com.velocitypowered.natives.util.MoreByteBufUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/**
 * Encrypts each outbound buffer in place and passes the result on; the twin of
 * {@link PacketDecipher}, added by PacketDecoder once authentication succeeds.
 */
public class PacketCipher extends MessageToMessageEncoder<ByteBuf> {

    /**
     * Owned by this handler and closed in handlerRemoved, so it must not be shared with another
     * handler.
     */
    private final VelocityCipher cipher;

    public PacketCipher(VelocityCipher cipher) {
        this.cipher = cipher;
    }

    @Override
    protected void encode(ChannelHandlerContext context, ByteBuf byteBuf, List<Object> list) throws Exception {
        // The encoder releases the input after this returns, so the compatible buffer is our own.
        ByteBuf compatible = MoreByteBufUtils.ensureCompatible(context.alloc(), this.cipher, byteBuf);

        try {
            // Works in place on the compatible buffer, so no second buffer is allocated.
            this.cipher.process(compatible);
            // Once added to the list, the next handler owns the buffer and is responsible for
            // releasing it.
            list.add(compatible);
        } catch (Throwable throwable) {
            // Released before rethrowing, because no later handler will ever see this buffer.
            compatible.release();
            throw throwable;
        }
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        // The cipher is closed when this handler leaves the pipeline.
        this.cipher.close();
    }
}
