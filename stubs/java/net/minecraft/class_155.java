// Stand-in for Minecraft's SharedConstants (the game is not served here).
package net.minecraft;

public class class_155 {

    private static final class_6489 VERSION = () -> "1.20.1";

    public static class_6489 method_16673() {
        return VERSION;
    }
}
