// Stand-in for Fabric Loader's ModInitializer: the interface of a mod's "main" entrypoint, called once by Knot.launch().
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
