/*
 * Carries a single slot number in one byte. The sender builds it with the slot; the receiver
 * builds it with a version and fills the slot in decode.
 */
package de.ixdelor.protocol.packets.core.slot;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.packets.HDPacketIds;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.NotNull;

@PacketId(id = HDPacketIds.SLOT_UPDATE, listeningStates = PacketListeningState.READING)
public class PacketSlotUpdate extends PacketBase {

    private static final short VERSION = 1;
    /**
     * After decode this is always between 0 and 255.
     */
    private int slot;

    public PacketSlotUpdate(final int slot) {
        super(VERSION);
        this.slot = slot;
    }

    public PacketSlotUpdate(final short packetVersion) {
        super(packetVersion);
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        // Only the low 8 bits are sent, so a slot outside 0 to 255 arrives changed. For example,
        // 256 arrives as 0 and -1 arrives as 255.
        byteBuf.writeByte(this.slot);
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        this.slot = byteBuf.readUnsignedByte();
    }

    public int getSlot() {
        return slot;
    }
}
