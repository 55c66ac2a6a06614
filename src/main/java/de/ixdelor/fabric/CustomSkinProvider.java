/*
 * Reloads one player's custom skin on request. The one-argument reloadSkin fires SkinLoadEvent
 * and, unless a listener keeps the vanilla skin, waits for the load future and passes its result
 * to the two-argument overload. That overload writes the skin into the skin provider through
 * ReloadableSkinProvider, then resets the matching player list entry's textures so the game
 * fetches them again. invalidateSkins empties the provider's cache, so every profile goes through
 * the load event anew.
 */
package de.ixdelor.fabric;

import com.mojang.authlib.GameProfile;

import de.ixdelor.fabric.access.skin.ReloadablePlayerListEntry;
import de.ixdelor.fabric.access.skin.ReloadableSkinProvider;
import de.ixdelor.fabric.skin.SkinLoadEvent;

import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

public class CustomSkinProvider {

    public void reloadSkin(GameProfile profile) {
        SkinLoadEvent event = new SkinLoadEvent(profile);
        SkinLoadEvent.EVENT.invoker().onSkinLoad(event);

        if(event.isMinecraftFuture()) {
            return;
        }

        event.getLoadFuture().thenAccept(skin -> this.reloadSkin(profile, skin));
    }

    public void reloadSkin(GameProfile profile, SkinLoadEvent.Skin skin) {
        ReloadableSkinProvider provider = this.getProvider();

        // updateSkin only replaces UUIDs that are already cached and removes the entry on a null
        // skin, so profiles without a UUID skip the cache and only get their list entry reset.
        if (profile.getId() != null) {
            provider.updateSkin(profile.getId(), skin);
        }

        class_634 manager = class_310.method_1551().method_1562();
        if (manager != null) {
            class_640 playerInfo = null;
            if(profile.getId() != null) {
                playerInfo = manager.method_2871(profile.getId());
            } else if(profile.getName() != null) {
                playerInfo = manager.method_2874(profile.getName());
            }

            if(playerInfo != null) {
                ((ReloadablePlayerListEntry)playerInfo).invalidateTextures();
            }
        }
    }

    public void invalidateSkins() {
        ReloadableSkinProvider provider = this.getProvider();
        provider.getSkinCache().clear();
    }

    private ReloadableSkinProvider getProvider() {
        return (ReloadableSkinProvider)class_310.method_1551().method_1582();
    }
}
