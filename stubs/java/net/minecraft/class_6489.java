// Stand-in for Minecraft's GameVersion (the game is not served here).
package net.minecraft;

/**
 * Only one method is declared here; the game's GameVersion interface declares several more.
 */
public interface class_6489 {

    String method_48019();
}
