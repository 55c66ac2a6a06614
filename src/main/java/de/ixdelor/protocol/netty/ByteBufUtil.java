package de.ixdelor.protocol.netty;

import de.ixdelor.protocol.packets.general.PacketDisconnect;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Marks every public method as not null since this is actually how this class works
 */
@SuppressWarnings("ConstantConditions")
public final class ByteBufUtil {

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private ByteBufUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * Releases this buffer fully (independent of it's current reference count
     *
     * @param byteBuf the netty buffer
     */
    public static void releaseFully(@NotNull ByteBuf byteBuf) {
        // Releasing refCnt at once drops the count to zero in one call. A buffer already at zero
        // is left alone, so repeated calls do not throw.
        if (byteBuf.refCnt() > 0) {
            byteBuf.release(byteBuf.refCnt());
        }
    }

    /**
     * Reads a file into a {@link ByteBuf}
     *
     * @param path    the path to read from
     * @param byteBuf the buffer to write into
     */
    @SuppressWarnings("Duplicates")
    public static void writeFile(@NotNull Path path, @NotNull ByteBuf byteBuf) {
        try (InputStream stream = Files.newInputStream(path)) {
            // The length prefix is whatever available() reports, and readFile copies exactly that
            // many bytes after the int.
            int available = stream.available();
            byteBuf.writeInt(available);
            byteBuf.writeBytes(stream, available);
        } catch (IOException exception) {
            // Thrown on, so no buffer without the file is sent.
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Reads a file from a {@link ByteBuf}
     *
     * @param path    the target file
     * @param byteBuf the buffer to read from
     */
    public static void readFile(@NotNull Path path, @NotNull ByteBuf byteBuf) {
        // Mirrors writeFile: a 4-byte length, then raw bytes.
        int length = byteBuf.readInt();
        try (OutputStream outputStream = Files.newOutputStream(path)) {
            byteBuf.readBytes(outputStream, length);
        } catch (IOException exception) {
            // Thrown on, so no caller reads on from the file's bytes or takes the file as saved.
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Writes a string encoded with UTF-8 into a {@link ByteBuf} with a max length
     *
     * @param string    the string to write
     * @param byteBuf   the buffer to write into
     * @param maxLength the max output length
     */
    public static void writeStringUTF8(@NotNull String string, @NotNull ByteBuf byteBuf, int maxLength) {
        // maxLength counts characters, and UTF-8 takes up to 4 bytes each, e.g. 16 characters
        // allow 64 bytes. Above 536870911 the product overflows.
        writeBytes(string.getBytes(StandardCharsets.UTF_8), byteBuf, maxLength * 4);
    }

    /**
     * Reads a UTF-8 string from a {@link ByteBuf}
     *
     * @param byteBuf   the buffer to read from
     * @param maxLength the max readable length
     * @return the fully read string
     */
    public static String readStringUTF8(@NotNull ByteBuf byteBuf, int maxLength) {
        // Same factor as on writing, so both sides agree on the byte limit.
        return new String(readBytes(byteBuf, maxLength * 4), StandardCharsets.UTF_8);
    }

    /**
     * Writes a possible null string encoded with UTF-8 into a {@link ByteBuf} with a max length
     *
     * @param string    the string to write
     * @param byteBuf   the buffer to write into
     * @param maxLength the max output length
     */
    public static void writeNullableStringUTF8(@Nullable String string, @NotNull ByteBuf byteBuf, int maxLength) {
        writeNullableBytes(string == null ? null : string.getBytes(StandardCharsets.UTF_8), byteBuf, maxLength * 4);
    }

    /**
     * Reads a possible null UTF-8 string from a {@link ByteBuf}
     *
     * @param byteBuf   the buffer to read from
     * @param maxLength the max readable length
     * @return the fully read string or {@code null}
     */
    public static String readNullableStringUTF8(@NotNull ByteBuf byteBuf, int maxLength) {
        byte[] bytes = readNullableBytes(byteBuf, maxLength * 4);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Writes the byte-length before the actual byte-array into the {@link ByteBuf}
     *
     * @param bytes     the bytes to write
     * @param byteBuf   the buffer to write into
     * @param maxLength the max writable length
     */
    public static void writeBytes(byte @NotNull [] bytes, @NotNull ByteBuf byteBuf, int maxLength) {
        // Checked before anything is written, so an oversized array leaves the buffer untouched.
        if (bytes.length > maxLength) {
            throw new IllegalStateException("Outgoing bytes too long (" + bytes.length + " > " + maxLength + ")");
        }
        // Wire format: 4-byte big-endian length, then the bytes.
        byteBuf.writeInt(bytes.length);
        byteBuf.writeBytes(bytes);
    }

    /**
     * Reads the byte-length from the buffer and creates a new byte-array that length
     *
     * @param byteBuf   the buffer to read from
     * @param maxLength the max readable length
     * @return the fully read bytes
     */
    public static byte[] readBytes(@NotNull ByteBuf byteBuf, int maxLength) {
        int len = byteBuf.readInt();
        // Only the upper bound is checked here; a negative length fails at the array allocation
        // below.
        if (len > maxLength) {
            throw new IllegalStateException("Incoming bytes too long (" + len + " > " + maxLength + ")");
        }
        byte[] array = new byte[len];
        byteBuf.readBytes(array);
        return array;
    }

    /**
     * Writes the byte-length before the actual possible null byte-array into the {@link ByteBuf}
     *
     * @param bytes     the bytes to write
     * @param byteBuf   the buffer to write into
     * @param maxLength the max writable length
     */
    public static void writeNullableBytes(byte[] bytes, @NotNull ByteBuf byteBuf, int maxLength) {
        if (bytes == null) {
            // -1 marks null. An empty array is written as length 0, which stays distinct from
            // null.
            byteBuf.writeInt(-1);
            return;
        }

        if (bytes.length > maxLength) {
            throw new IllegalStateException("Outgoing bytes too long (" + bytes.length + " > " + maxLength + ")");
        }
        byteBuf.writeInt(bytes.length);
        byteBuf.writeBytes(bytes);
    }

    /**
     * Reads the byte-length from the buffer and creates a new possible null byte-array that length
     *
     * @param byteBuf   the buffer to read from
     * @param maxLength the max readable length
     * @return the fully read bytes or {@code null} if set
     */
    public static byte[] readNullableBytes(@NotNull ByteBuf byteBuf, int maxLength) {
        int len = byteBuf.readInt();
        if (len == -1) {
            return null;
        }

        if (len > maxLength) {
            throw new IllegalStateException("Incoming bytes too long (" + len + " > " + maxLength + ")");
        }

        byte[] array = new byte[len];
        byteBuf.readBytes(array);
        return array;
    }

    /**
     * Reads an {@link UUID} from the given buffer
     *
     * @param byteBuf the buffer to read from
     * @return the created uuid
     */
    public static UUID readUUID(@NotNull ByteBuf byteBuf) {
        // Java evaluates arguments left to right, so the most significant half is read first,
        // matching writeUUID (16 bytes in total).
        return new UUID(byteBuf.readLong(), byteBuf.readLong());
    }

    /**
     * Writes an {@link UUID} into the given buffer
     *
     * @param uuid    the uuid to write
     * @param byteBuf the buffer to write into
     */
    public static void writeUUID(@NotNull UUID uuid, @NotNull ByteBuf byteBuf) {
        byteBuf.writeLong(uuid.getMostSignificantBits());
        byteBuf.writeLong(uuid.getLeastSignificantBits());
    }

    /**
     * Writes all given byte-buffers and flushes after everything was written into the channel
     *
     * @param channel the channel to write into
     * @param bufs    the buffers to write
     */
    public static void writeAll(@NotNull Channel channel, @NotNull ByteBuf... bufs) {
        if (bufs.length == 0) {
            return;
        }

        // A single buffer needs only one writeAndFlush.
        if (bufs.length == 1) {
            channel.writeAndFlush(bufs[0]);
            return;
        }

        // Several buffers are queued and flushed once, so they leave together.
        for (ByteBuf byteBuf : bufs) {
            channel.write(byteBuf);
        }
        channel.flush();
    }

    /**
     * Writes a disconnect packet to the channel and closes it after that
     *
     * @param channel the channel to disconnect
     * @param reason  the disconnect reason
     */
    public static void closeWithReason(@NotNull Channel channel, @NotNull String reason) {
        // CLOSE closes the channel when the write completes, whether it succeeded or not. The
        // calling thread waits for that write.
        channel.writeAndFlush(new PacketDisconnect(false, "§4§lDisconnected", reason))
                .addListener(ChannelFutureListener.CLOSE).syncUninterruptibly();
    }
}
