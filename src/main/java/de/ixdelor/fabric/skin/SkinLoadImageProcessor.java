/*
 * Upgrades an old-layout skin to a square one. Only images exactly twice as wide as high, with a
 * width divisible by 64, are changed; all others are returned as they are. The image is first
 * drawn into the top of a new square ARGB image, then every entry of FACES is copied into the
 * empty bottom half through mirror, scaled by width / 64.
 */
package de.ixdelor.fabric.skin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Brings a downloaded skin into the layout the game shows: a skin in the old layout (twice as wide
 * as high) becomes square, its missing left leg and left arm made from the right ones, each face
 * flipped horizontally on its own.
 */
public final class SkinLoadImageProcessor {

    /**
     * From x, from y, to x, to y, width and height of each face, in 64-pixel units: the leg's top,
     * bottom, outer side, front, inner side and back, then the same for the arm.
     */
    private static final int[][] FACES = {
            {4, 16, 20, 48, 4, 4}, {8, 16, 24, 48, 4, 4}, {0, 20, 24, 52, 4, 12},
            {4, 20, 20, 52, 4, 12}, {8, 20, 16, 52, 4, 12}, {12, 20, 28, 52, 4, 12},
            {44, 16, 36, 48, 4, 4}, {48, 16, 40, 48, 4, 4}, {40, 20, 40, 52, 4, 12},
            {44, 20, 36, 52, 4, 12}, {48, 20, 32, 52, 4, 12}, {52, 20, 44, 52, 4, 12}
    };

    private SkinLoadImageProcessor() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns either the same instance or a new image, so callers must use the return value.
     */
    public static BufferedImage process(BufferedImage image) {
        int width = image.getWidth();
        // A 64x32 skin passes (scale 1), as does 128x64 (scale 2); a 64x64 skin or a 100x50 one is
        // returned unchanged.
        if (width != image.getHeight() * 2 || width % 64 != 0) {
            return image;
        }

        int scale = width / 64;
        // The new image starts fully transparent, so everything in the bottom half that FACES does
        // not cover stays transparent.
        BufferedImage square = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = square.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        // Disposed before the pixel copies, which go through setRGB rather than the graphics
        // context.
        graphics.dispose();

        // The sources all lie in the top half and the targets in the bottom half, so the faces
        // never overwrite each other's sources and their order does not matter.
        for (int[] face : FACES) {
            mirror(square, face[0], face[1], face[2], face[3], face[4], face[5], scale);
        }
        return square;
    }

    /**
     * Copies one width x height face (in 64-pixel units) within the same image, reversing its
     * columns. Source column 0 lands on the target's last column: with the first leg face at scale
     * 1, pixel (4,16) goes to (23,48).
     */
    private static void mirror(BufferedImage image, int fromX, int fromY, int toX, int toY, int width, int height, int scale) {
        for (int y = 0; y < height * scale; y++) {
            for (int x = 0; x < width * scale; x++) {
                image.setRGB(toX * scale + width * scale - 1 - x, toY * scale + y, image.getRGB(fromX * scale + x, fromY * scale + y));
            }
        }
    }
}
