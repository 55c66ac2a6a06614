/*
 * Fabric event carrying a player's UUID; the array-backed invoker passes it to every registered
 * listener in registration order.
 */
package de.ixdelor.fabric.skin;

import java.util.UUID;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public interface SkinUsedEvent {

    Event<SkinUsedEvent> EVENT = EventFactory.createArrayBacked(SkinUsedEvent.class, listeners -> (uuid) -> {
        for (SkinUsedEvent executor : listeners) {
            executor.onSkinUsed(uuid);
        }
    });

    void onSkinUsed(UUID uuid);
}
