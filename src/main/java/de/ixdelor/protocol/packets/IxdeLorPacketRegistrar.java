/*
 * Registers the eleven core packet classes with a packet registry in feature groups, chaining each
 * registerPacket call on the registry it returns.
 */
package de.ixdelor.protocol.packets;

import de.ixdelor.protocol.PacketRegistrar;
import de.ixdelor.protocol.packets.core.ban.PacketServerBanInformation;
import de.ixdelor.protocol.packets.core.dashboard.PacketClientRequestDashboardUrl;
import de.ixdelor.protocol.packets.core.dashboard.PacketServerResponseDashboardUrl;
import de.ixdelor.protocol.packets.core.other.PacketServerDisplayChat;
import de.ixdelor.protocol.packets.core.report.PacketClientReportUser;
import de.ixdelor.protocol.packets.core.role.PacketServerRoleInformation;
import de.ixdelor.protocol.packets.core.slot.PacketSlotUpdate;
import de.ixdelor.protocol.packets.core.texture.PacketServerTextureResponse;
import de.ixdelor.protocol.packets.core.texture.PacketServerUpdateTexture;
import de.ixdelor.protocol.packets.core.view.PacketClientViewEnter;
import de.ixdelor.protocol.packets.core.view.PacketClientViewLeave;
import de.ixdelor.protocol.registry.PacketRegistry;

public class IxdeLorPacketRegistrar implements PacketRegistrar {

    @Override
    public void register(PacketRegistry registry) {
        // Dashboard url request and its response.
        registry.registerPacket(PacketClientRequestDashboardUrl.class)
                .registerPacket(PacketServerResponseDashboardUrl.class);

        // Role, ban and slot information.
        registry.registerPacket(PacketServerRoleInformation.class)
                .registerPacket(PacketServerBanInformation.class)
                .registerPacket(PacketSlotUpdate.class);

        // Player view enter and leave.
        registry.registerPacket(PacketClientViewEnter.class)
                .registerPacket(PacketClientViewLeave.class);

        // Texture update and its response.
        registry.registerPacket(PacketServerUpdateTexture.class)
                .registerPacket(PacketServerTextureResponse.class);

        // User report and chat display.
        registry.registerPacket(PacketClientReportUser.class).registerPacket(PacketServerDisplayChat.class);

    }
}
