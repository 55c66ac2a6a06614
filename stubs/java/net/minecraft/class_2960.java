// Stand-in for Minecraft's Identifier (the game is not served here): "namespace:path", namespace "minecraft" by default.
package net.minecraft;

import java.util.Objects;

public class class_2960 {

    private final String namespace;
    private final String path;

    /**
     * Any characters are accepted here; the game's class throws on an invalid namespace or path.
     */
    public class_2960(String id) {
        int colon = id.indexOf(':');
        this.namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        this.path = colon < 0 ? id : id.substring(colon + 1);
    }

    public class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2960 && ((class_2960) other).namespace.equals(this.namespace) && ((class_2960) other).path.equals(this.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.namespace, this.path);
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
