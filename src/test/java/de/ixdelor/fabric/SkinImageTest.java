/*
 * Tests three skin helpers directly, without a running game: SkinLoadImageProcessor turns old
 * 64×32 layouts into square ones, NativeImageUtils.convert changes the pixel order, and the
 * private getUniqueId of SkinListener, reached by reflection, picks which UUID to request a skin
 * for.
 */
package de.ixdelor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import de.ixdelor.fabric.skin.SkinListener;
import de.ixdelor.fabric.skin.SkinLoadImageProcessor;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import net.minecraft.class_1011;

import org.junit.jupiter.api.Test;

class SkinImageTest {

    @Test
    void oldLayoutSkinBecomesSquareWithEachLimbFaceFlipped() {
        // leg front, leg inner side, arm back: from x, from y, to x, to y, width, height in 64-pixel units
        int[][] faces = {{4, 20, 20, 52, 4, 12}, {8, 20, 16, 52, 4, 12}, {52, 20, 44, 52, 4, 12}};
        // Scales 1 and 2 cover both 64×32 and 128×64 sources, so every coordinate below is
        // multiplied by scale.
        for (int scale = 1; scale <= 2; scale++) {
            BufferedImage old = new BufferedImage(64 * scale, 32 * scale, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < old.getHeight(); y++) {
                for (int x = 0; x < old.getWidth(); x++) {
                    // Each pixel carries its own x in bits 8 to 15 and its y in the low byte, so
                    // any moved pixel shows where it came from; at scale 2 x stays below 128 and y
                    // below 64, so both fit.
                    old.setRGB(x, y, 0xFF000000 | x << 8 | y);
                }
            }

            BufferedImage square = SkinLoadImageProcessor.process(old);
            assertEquals(64 * scale, square.getWidth());
            assertEquals(64 * scale, square.getHeight());
            // The bottom-right pixel of the old image must keep its place in the upper half of the
            // square.
            assertEquals(old.getRGB(64 * scale - 1, 32 * scale - 1), square.getRGB(64 * scale - 1, 32 * scale - 1));
            // Pixels in the newly added lower half that receive no copy must stay fully
            // transparent.
            assertEquals(0, square.getRGB(16 * scale, 48 * scale));
            for (int[] face : faces) {
                for (int dy = 0; dy < face[5] * scale; dy++) {
                    for (int dx = 0; dx < face[4] * scale; dx++) {
                        // Columns are mirrored inside each face: for the first face at scale 1,
                        // source pixel (4,20) lands at ((20+4)·1−1−0, 52) = (23,52).
                        assertEquals(old.getRGB(face[0] * scale + dx, face[1] * scale + dy),
                                square.getRGB((face[2] + face[4]) * scale - 1 - dx, face[3] * scale + dy));
                    }
                }
            }
        }

        BufferedImage modern = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // An image that is already square is returned as the same object, not as a copy.
        assertSame(modern, SkinLoadImageProcessor.process(modern));
    }

    @Test
    void nativeImageTakesAbgr() {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(1, 0, 0x80112233);
        class_1011 converted = NativeImageUtils.convert(image);
        assertEquals(2, converted.method_4307());
        // ARGB 0x80112233 must come back as 0x80332211: red and blue swap places, while alpha and
        // green stay.
        assertEquals(0x80332211, converted.method_4315(1, 0));
    }

    @Test
    void skinListenerChoosesTheUuidToAskFor() throws Exception {
        Method choose = SkinListener.class.getDeclaredMethod("getUniqueId", GameProfile.class);
        choose.setAccessible(true);
        SkinListener listener = new SkinListener(null);
        UUID own = UUID.randomUUID();
        UUID linked = new UUID(0, 42);
        UUID payload = UUID.randomUUID();

        GameProfile hd = new GameProfile(own, "a");
        hd.getProperties().put("hdTextures", new Property("hdTextures", linked.toString()));
        // A non-empty hdTextures property wins over the profile's own id.
        assertEquals(linked, choose.invoke(listener, hd));

        GameProfile empty = new GameProfile(own, "b");
        empty.getProperties().put("hdTextures", new Property("hdTextures", ""));
        // An empty hdTextures value yields null rather than falling back to any other id.
        assertNull(choose.invoke(listener, empty));

        GameProfile textures = new GameProfile(own, "c");
        // The textures property is Base64 JSON whose profileId has no dashes, and the method must
        // parse that back into a UUID.
        String json = "{\"profileId\":\"" + payload.toString().replace("-", "") + "\"}";
        textures.getProperties().put("textures", new Property("textures", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
        assertEquals(payload, choose.invoke(listener, textures));

        // Without either property, the profile's own id is used.
        assertEquals(own, choose.invoke(listener, new GameProfile(own, "d")));
    }
}
