// Stand-in for Fabric Loader's class loader (the loader is not served here): loads the game's, the stand-in
// libraries' and the mod's classes itself, each through Mixin's transformer, so that all of them see the woven classes.
package standin.loader;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class ModClassLoader extends ClassLoader {

    /**
     * Only classes under these prefixes are read and woven here, and every other class comes from
     * the parent untouched; Fabric Loader's own loader loads all game and mod classes itself.
     */
    private static final String[] OWN_PACKAGES = {"net.minecraft.", "net.fabricmc.", "com.mojang.", "com.velocitypowered.", "de.ixdelor.", "standin.game."};

    private final IMixinTransformer transformer;

    public ModClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("mod", parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        boolean own = false;
        for (String prefix : OWN_PACKAGES) {
            own |= name.startsWith(prefix);
        }
        if (!own) {
            return super.loadClass(name, resolve);
        }

        synchronized (this.getClassLoadingLock(name)) {
            Class<?> loaded = this.findLoadedClass(name);
            if (loaded == null) {
                MixinEnvironment environment = MixinEnvironment.getDefaultEnvironment();
                byte[] bytes = this.readClass(name);
                bytes = bytes == null ? this.transformer.generateClass(environment, name) : this.transformer.transformClass(environment, name, bytes);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                loaded = this.defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                this.resolveClass(loaded);
            }
            return loaded;
        }
    }

    private byte[] readClass(String name) throws ClassNotFoundException {
        try (InputStream stream = this.getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return stream == null ? null : stream.readAllBytes();
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
    }
}
