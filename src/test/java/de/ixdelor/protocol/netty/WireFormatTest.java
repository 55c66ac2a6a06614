/*
 * Checks the wire helpers directly on plain buffers. The checks cover the length limits in
 * ByteBufUtil, how it keeps null apart from empty, and how it fails on files that cannot be read
 * or written. Other checks decode the two auth packets by packet version and make
 * TextureMetaFactory write a type tag before each meta.
 */
package de.ixdelor.protocol.netty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.packets.auth.client.PacketClientLoginBegin;
import de.ixdelor.protocol.packets.auth.server.PacketServerEncryptRequest;
import de.ixdelor.protocol.packets.texture.TextureMetaFactory;
import de.ixdelor.protocol.packets.texture.meta.SkinTextureMeta;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WireFormatTest {

    @Test
    void byteBufUtilKeepsLengthLimitsAndTellsNullFromEmpty() {
        ByteBuf buf = Unpooled.buffer();
        // A refused string leaves the writer index at 0, so a failed write puts no partial bytes
        // in the buffer.
        assertThrows(IllegalStateException.class, () -> ByteBufUtil.writeStringUTF8("abcde", buf, 1));
        assertEquals(0, buf.writerIndex());
        // With the same limit 1, "äö" (two characters, four UTF-8 bytes) is accepted, while
        // "abcde" (five bytes) was refused.
        ByteBufUtil.writeStringUTF8("äö", buf, 1);
        assertEquals("äö", ByteBufUtil.readStringUTF8(buf, 1));

        ByteBufUtil.writeBytes(new byte[5], buf, 5);
        // The reader checks its own limit: five bytes written under limit 5 are refused when read
        // under limit 4.
        assertThrows(IllegalStateException.class, () -> ByteBufUtil.readBytes(buf, 4));
        buf.clear();
        ByteBufUtil.writeNullableBytes(new byte[9], buf, 9);
        assertThrows(IllegalStateException.class, () -> ByteBufUtil.readNullableBytes(buf, 8));

        buf.clear();
        // Null and empty values are written in turn and must read back as null and empty, in
        // order, with nothing left over.
        ByteBufUtil.writeNullableStringUTF8(null, buf, 4);
        ByteBufUtil.writeNullableStringUTF8("", buf, 4);
        ByteBufUtil.writeNullableBytes(null, buf, 4);
        ByteBufUtil.writeNullableBytes(new byte[0], buf, 4);
        assertNull(ByteBufUtil.readNullableStringUTF8(buf, 4));
        assertEquals("", ByteBufUtil.readNullableStringUTF8(buf, 4));
        assertNull(ByteBufUtil.readNullableBytes(buf, 4));
        assertArrayEquals(new byte[0], ByteBufUtil.readNullableBytes(buf, 4));
        assertFalse(buf.isReadable());
    }

    @Test
    void fileThatCannotBeReadOrWrittenFailsTheCall(@TempDir Path dir) {
        ByteBuf buf = Unpooled.buffer();
        // Reading a file that does not exist into the buffer fails with an unchecked exception.
        assertThrows(UncheckedIOException.class, () -> ByteBufUtil.writeFile(dir.resolve("missing"), buf));
        // The buffer gets data first, so the failure below comes from the path, a folder that does
        // not exist, and not from an empty buffer.
        ByteBufUtil.writeBytes(new byte[]{1, 2}, buf, 2);
        assertThrows(UncheckedIOException.class, () -> ByteBufUtil.readFile(dir.resolve("no-folder/file"), buf));
    }

    @Test
    void encryptRequestVersionsAndLoginBeginVersionOne() {
        ByteBuf buf = Unpooled.buffer();
        // The form with a server id decodes as version 1 into a MOJANG request.
        new PacketServerEncryptRequest("id", new byte[]{1}, new byte[]{2}).encode(buf);
        PacketServerEncryptRequest mojang = new PacketServerEncryptRequest((short) 1);
        mojang.decode(buf);
        assertEquals(PacketServerEncryptRequest.AuthType.MOJANG, mojang.getType());
        assertEquals("id", mojang.getServerId());

        // The form without a server id decodes as version 2 into an IXDELOR request that still
        // carries its verify token.
        new PacketServerEncryptRequest(new byte[]{1}, new byte[]{2}).encode(buf);
        PacketServerEncryptRequest custom = new PacketServerEncryptRequest((short) 2);
        custom.decode(buf);
        assertEquals(PacketServerEncryptRequest.AuthType.IXDELOR, custom.getType());
        assertNull(custom.getServerId());
        assertArrayEquals(new byte[]{2}, custom.getVerifyToken());
        // Version 3 is refused.
        assertThrows(IllegalStateException.class, () -> new PacketServerEncryptRequest((short) 3).decode(buf));

        // A version 1 login begin is just the name string: no access token, no custom login, and
        // the buffer is fully consumed.
        ByteBufUtil.writeStringUTF8("Steve", buf, 128);
        PacketClientLoginBegin login = new PacketClientLoginBegin((short) 1);
        login.decode(buf);
        assertEquals("Steve", login.getName());
        assertNull(login.getAccessToken());
        assertFalse(login.supportsCustomLogin());
        assertFalse(buf.isReadable());
    }

    @Test
    void textureMetaDescribesItself() {
        ByteBuf buf = Unpooled.buffer();
        TextureMetaFactory.writeMeta(buf, new SkinTextureMeta(true));
        // Null is written too and must read back as null, so the tag can also mark a missing meta.
        TextureMetaFactory.writeMeta(buf, null);
        assertTrue(((SkinTextureMeta) TextureMetaFactory.readMeta(buf)).isSlim());
        assertNull(TextureMetaFactory.readMeta(buf));
        buf.writeByte(7);
        // An unknown tag 7 fails with a RuntimeException of type UnknownPacketVersionException.
        assertInstanceOf(UnknownPacketVersionException.class, assertThrows(RuntimeException.class, () -> TextureMetaFactory.readMeta(buf)));
    }
}
