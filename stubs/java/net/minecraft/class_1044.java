// Stand-in for Minecraft's AbstractTexture (the game is not served here; no renderer).
package net.minecraft;

public abstract class class_1044 {
}
