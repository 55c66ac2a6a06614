/*
 * Mixin into class_640 that reports every skin texture lookup and lets other code reset the
 * entry's texture state. Each call to getSkinTexture first fires SkinUsedEvent with the shadowed
 * profile's UUID. invalidateTextures sets the shadowed field_3740 to false, which the interface
 * documents as marking the textures as not loaded. CustomSkinProvider calls it after changing a
 * player's skin.
 */
package de.ixdelor.fabric.mixin;

import com.mojang.authlib.GameProfile;

import de.ixdelor.fabric.access.skin.ReloadablePlayerListEntry;
import de.ixdelor.fabric.skin.SkinUsedEvent;

import net.minecraft.class_2960;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_640.class)
public class MixinPlayerListEntry implements ReloadablePlayerListEntry {

    @Final
    @Shadow
    private GameProfile field_3741;//profile

    @Shadow
    private boolean field_3740;//texturesLoaded

    @Inject(method = "getSkinTexture", at = @At("HEAD"))
    public void skinUsed(CallbackInfoReturnable<class_2960> cir) {
        SkinUsedEvent.EVENT.invoker().onSkinUsed(this.field_3741.getId());
    }

    @Override
    public void invalidateTextures() {
        this.field_3740 = false;
    }
}
