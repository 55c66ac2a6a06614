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
    void oldLayoutSkinBecomesSquareWithMirroredLimbs() {
        BufferedImage old = new BufferedImage(128, 64, BufferedImage.TYPE_INT_ARGB);
        old.setRGB(0, 32, 0xFF110000);   // right leg, left column
        old.setRGB(80, 32, 0xFF000022);  // right arm, left column
        old.setRGB(127, 63, 0xFF333333);

        BufferedImage square = SkinLoadImageProcessor.process(old);
        assertEquals(128, square.getWidth());
        assertEquals(128, square.getHeight());
        assertEquals(0xFF333333, square.getRGB(127, 63));
        assertEquals(0xFF110000, square.getRGB(63, 96));   // left leg, right column
        assertEquals(0xFF000022, square.getRGB(95, 96));   // left arm, right column
        assertEquals(0, square.getRGB(32, 96));

        BufferedImage modern = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        assertSame(modern, SkinLoadImageProcessor.process(modern));
    }

    @Test
    void nativeImageTakesAbgr() {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(1, 0, 0x80112233);
        class_1011 converted = NativeImageUtils.convert(image);
        assertEquals(2, converted.method_4307());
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
        assertEquals(linked, choose.invoke(listener, hd));

        GameProfile empty = new GameProfile(own, "b");
        empty.getProperties().put("hdTextures", new Property("hdTextures", ""));
        assertNull(choose.invoke(listener, empty));

        GameProfile textures = new GameProfile(own, "c");
        String json = "{\"profileId\":\"" + payload.toString().replace("-", "") + "\"}";
        textures.getProperties().put("textures", new Property("textures", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
        assertEquals(payload, choose.invoke(listener, textures));

        assertEquals(own, choose.invoke(listener, new GameProfile(own, "d")));
    }
}
