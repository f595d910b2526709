// Stand-in for Fabric Loader's Knot class loader: defines game, Fabric API, CABP and mod classes itself, passing their bytes through the Mixin transformer.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.MixinService;

/**
 * Fabric Loader's Knot builds its class loader itself and never becomes the system class loader,
 * while this stub is installed as the system class loader and chooses which classes it defines by
 * the package prefixes in CHILD_FIRST.
 */
public class KnotClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    /** Packages whose classes this loader defines itself, so the mod's mixins can reach them. */
    private static final String[] CHILD_FIRST = {
        "net.minecraft.", "net.fabricmc.fabric.", "com.github.smallinger.", "com.example.", "example."
    };
    /** The mod's mixin classes: Mixin reads them as bytes, they must never be defined. */
    private static final String MIXIN_PACKAGE = "com.example.coppergolemsmartsorter.mixin.";

    private static final Object BOOT_LOCK = new Object();
    private static volatile KnotClassLoader booted;
    private static volatile IMixinTransformer transformer;
    private static Throwable bootFailure;
    private static boolean booting;

    public KnotClassLoader(ClassLoader parent) {
        super(parent);
    }

    /** The loader Mixin was booted for (the system class loader when used as such), or null before boot. */
    static KnotClassLoader current() {
        return booted;
    }

    public static boolean isChildFirst(String name) {
        for (String prefix : CHILD_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isChildFirst(name)) {
            return super.loadClass(name, resolve);
        }
        if (name.startsWith(MIXIN_PACKAGE)) {
            throw new ClassNotFoundException(name + " is a mixin class: it is applied to its targets, never loaded");
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                IMixinTransformer mixins = boot();
                byte[] bytes = readClass(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                if (mixins != null) {
                    bytes = mixins.transformClassBytes(name, name, bytes);
                } else {
                    System.err.println("[Knot] " + name + " requested while Mixin boots: defined without mixins");
                }
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    /** The raw bytes of a class file on the class path, or null. */
    byte[] readClass(String name) {
        String path = name.replace('.', '/') + ".class";
        ClassLoader parent = getParent() != null ? getParent() : ClassLoader.getPlatformClassLoader();
        try (InputStream in = parent.getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException exception) {
            return null;
        }
    }

    /** Boots Mixin once per JVM (on the first child-first class) and returns the transformer. */
    IMixinTransformer boot() {
        IMixinTransformer ready = transformer;
        if (ready != null) {
            return ready;
        }
        synchronized (BOOT_LOCK) {
            if (transformer != null) {
                return transformer;
            }
            if (bootFailure != null) {
                throw new IllegalStateException("Mixin failed to boot", bootFailure);
            }
            if (booting) {
                return null;
            }
            booting = true;
            booted = this;
            try {
                MixinBootstrap.init();
                // The Mixin side is always SERVER here, whereas Fabric Loader sets it from the
                // side it launches, client or server.
                MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
                for (JsonObject mod : modJsons(this)) {
                    for (String config : strings(mod.get("mixins"), "config")) {
                        Mixins.addConfiguration(config);
                    }
                }
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
                MixinServiceKnot service = (MixinServiceKnot) MixinService.getService();
                IMixinTransformerFactory factory = service.transformerFactory();
                if (factory == null) {
                    throw new IllegalStateException("Mixin offered no transformer factory");
                }
                transformer = factory.createTransformer();
                return transformer;
            } catch (Throwable failure) {
                bootFailure = failure;
                throw new IllegalStateException("Mixin failed to boot", failure);
            } finally {
                booting = false;
            }
        }
    }

    /** Every fabric.mod.json on the class path of loader, parsed. */
    static List<JsonObject> modJsons(ClassLoader loader) throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        return mods;
    }

    /** The strings of a fabric.mod.json array whose entries are a string or an object holding it under key. */
    static List<String> strings(JsonElement array, String key) {
        List<String> values = new ArrayList<>();
        if (array != null && array.isJsonArray()) {
            for (JsonElement entry : array.getAsJsonArray()) {
                values.add(entry.isJsonObject() ? entry.getAsJsonObject().get(key).getAsString() : entry.getAsString());
            }
        }
        return values;
    }
}
