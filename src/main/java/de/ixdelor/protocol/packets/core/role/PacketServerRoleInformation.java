/*
 * Sends a role's settings: a display string, two flags and a count of texture slots. Fields go out
 * in the order display, staff, rateLimits, slots, and decode reads them in exactly that order.
 * Adding or moving a field means changing both methods the same way.
 */
package de.ixdelor.protocol.packets.core.role;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.netty.ByteBufUtil;
import de.ixdelor.protocol.packets.HDPacketIds;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.NotNull;

@PacketId(id = HDPacketIds.ROLE_INFORMATION, listeningStates = PacketListeningState.READING)
public class PacketServerRoleInformation extends PacketBase {

    private static final short VERSION = 1;
    private String minecraftDisplay;
    private boolean staff;
    private boolean rateLimits;
    /**
     * Sent as a single unsigned byte, so only values from 0 to 255 survive the round trip.
     */
    private int maxTextureSlots;

    public PacketServerRoleInformation(@NotNull final String minecraftDisplay, final boolean staff, final boolean rateLimits, final int maxTextureSlots) {
        super(VERSION);
        this.minecraftDisplay = minecraftDisplay;
        this.staff = staff;
        this.rateLimits = rateLimits;
        this.maxTextureSlots = maxTextureSlots;
    }

    public PacketServerRoleInformation(final short packetVersion) {
        super(packetVersion);
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        // The bound 32 must match the one passed in decode, or the two sides disagree on the
        // allowed display length.
        ByteBufUtil.writeStringUTF8(this.minecraftDisplay, byteBuf, 32);
        // Each boolean takes one byte on the wire.
        byteBuf.writeBoolean(this.staff);
        byteBuf.writeBoolean(this.rateLimits);
        // writeByte keeps only the low 8 bits. A count of 300 goes out as 44, and -1 goes out as
        // 0xFF and reads back as 255.
        byteBuf.writeByte(this.maxTextureSlots);
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        this.minecraftDisplay = ByteBufUtil.readStringUTF8(byteBuf, 32);
        this.staff = byteBuf.readBoolean();
        this.rateLimits = byteBuf.readBoolean();
        // The unsigned read always yields 0 to 255, so the decoded count is never negative.
        this.maxTextureSlots = byteBuf.readUnsignedByte();
    }

    @NotNull
    public String getMinecraftDisplay() {
        return this.minecraftDisplay;
    }

    public boolean isStaff() {
        return this.staff;
    }

    public boolean isRateLimits() {
        return rateLimits;
    }

    public int getMaxTextureSlots() {
        return this.maxTextureSlots;
    }
}
