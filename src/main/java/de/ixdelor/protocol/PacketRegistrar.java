/*
 * Callback that adds packets to a given PacketRegistry.
 */
package de.ixdelor.protocol;

import de.ixdelor.protocol.registry.PacketRegistry;

public interface PacketRegistrar {

    void register(PacketRegistry registry);
}
