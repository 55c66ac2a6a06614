// Stand-in for Minecraft's TextureManager (the game is not served here): the registry of textures by identifier.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {

    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        this.textures.put(id, texture);
    }

    public class_1044 method_34590(class_2960 id, class_1044 fallback) {
        return this.textures.getOrDefault(id, fallback);
    }
}
