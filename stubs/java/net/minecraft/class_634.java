// Stand-in for Minecraft's ClientPlayNetworkHandler (the game is not served here): only the player list.
package net.minecraft;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class class_634 {

    private final Map<UUID, class_640> playerList = new ConcurrentHashMap<>();

    public class_640 method_2871(UUID id) {
        return this.playerList.get(id);
    }

    public class_640 method_2874(String name) {
        return this.playerList.values().stream().filter(entry -> entry.method_2966().getName().equals(name)).findFirst().orElse(null);
    }

    public Collection<class_640> method_2880() {
        return this.playerList.values();
    }

    /**
     * What the game does on a player-list packet: adds an entry, or with a null entry removes the one of this id.
     */
    public void putEntry(UUID id, class_640 entry) {
        if (entry == null) {
            this.playerList.remove(id);
        } else {
            this.playerList.put(id, entry);
        }
    }
}
