/*
 * Decrypts each inbound buffer in place with a native cipher and passes the decrypted buffer down
 * the pipeline. The cipher is closed once this handler leaves the pipeline.
 */
package de.ixdelor.protocol.netty.cipher;

import com.velocitypowered.natives.encryption.VelocityCipher;
import com.velocitypowered.natives.util.MoreByteBufUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

public class PacketDecipher extends MessageToMessageDecoder<ByteBuf> {

    private final VelocityCipher cipher;

    public PacketDecipher(VelocityCipher cipher) {
        this.cipher = cipher;
    }

    @Override
    protected void decode(ChannelHandlerContext context, ByteBuf byteBuf, List<Object> list) throws Exception {
        ByteBuf compatible = MoreByteBufUtils.ensureCompatible(
                context.alloc(), this.cipher, byteBuf).slice();

        // If decryption fails, the buffer is released here before the error is rethrown, because
        // it never reaches the output list.
        try {
            this.cipher.process(compatible);
            list.add(compatible);
        } catch (Throwable throwable) {
            compatible.release();
            throw throwable;
        }
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        this.cipher.close();
    }
}
