package de.ixdelor.fabric.access.skin;

import de.ixdelor.fabric.skin.SkinLoadEvent;

import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * CustomSkinProvider casts the object from method_1582 to this. The map returned by getSkinCache
 * is the live cache, so clearing it clears the cache.
 */
public interface ReloadableSkinProvider {

    /**
     * Replaces the cached skin of the given {@link UUID},
     * or removes it from the cache if the skin is {@code null}.
     *
     * @see #getSkinCache()
     */
    void updateSkin(@NotNull UUID uniqueId, @Nullable SkinLoadEvent.Skin skin);

    /**
     * @return a {@link Map} of cached skins by player {@link UUID}.
     */
    Map<UUID, SkinLoadEvent.Skin> getSkinCache();
}
