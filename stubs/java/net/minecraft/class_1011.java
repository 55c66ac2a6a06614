// Stand-in for Minecraft's NativeImage (the game is not served here): pixels in memory, colours as ABGR ints.
package net.minecraft;

public class class_1011 {

    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public void method_4305(int x, int y, int color) {
        // No bounds check here, so an x past the width lands in another row; the game's class
        // throws.
        this.pixels[y * this.width + x] = color;
    }

    public int method_4315(int x, int y) {
        return this.pixels[y * this.width + x];
    }

    public int method_4307() {
        return this.width;
    }

    public int method_4323() {
        return this.height;
    }
}
