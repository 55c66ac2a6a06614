package de.ixdelor.fabric.skin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Brings a downloaded skin into the layout the game shows: a skin in the old layout (twice as wide
 * as high) becomes square, its missing left leg and left arm mirrored from the right ones.
 */
public final class SkinLoadImageProcessor {

    private SkinLoadImageProcessor() {
        throw new UnsupportedOperationException();
    }

    public static BufferedImage process(BufferedImage image) {
        int width = image.getWidth();
        if (width != image.getHeight() * 2 || width % 64 != 0) {
            return image;
        }

        int scale = width / 64;
        BufferedImage square = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = square.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();

        // right leg to the left leg, right arm to the left arm, each mirrored horizontally
        mirror(square, 0, 16, 16, 48, scale);
        mirror(square, 40, 16, 32, 48, scale);
        return square;
    }

    private static void mirror(BufferedImage image, int fromX, int fromY, int toX, int toY, int scale) {
        int size = 16 * scale;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(toX * scale + size - 1 - x, toY * scale + y, image.getRGB(fromX * scale + x, fromY * scale + y));
            }
        }
    }
}
