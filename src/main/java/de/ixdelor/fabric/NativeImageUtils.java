/*
 * Converts a Java BufferedImage pixel by pixel into a class_1011 of the same size. Each ARGB value
 * has its red and blue bytes swapped before it is handed to method_4305.
 */
package de.ixdelor.fabric;

import java.awt.image.BufferedImage;

import net.minecraft.class_1011;

/**
 * Turns Java images into the game's native images.
 */
public final class NativeImageUtils {

    private NativeImageUtils() {
        // Throws even when reached through reflection, so the class never has instances.
        throw new UnsupportedOperationException();
    }

    /**
     * Copies every pixel, turning Java's ARGB into the ABGR the game's images hold.
     */
    public static class_1011 convert(BufferedImage image) {
        class_1011 nativeImage = new class_1011(image.getWidth(), image.getHeight(), true);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                // Alpha and green stay in place while red and blue trade places, e.g. 0x11223344
                // gives 0x11003300 | 0x22 | 0x440000 = 0x11443322; masking with 0xFF after the
                // shift discards the sign bits that >> copies in.
                int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                nativeImage.method_4305(x, y, abgr);
            }
        }
        return nativeImage;
    }
}
