// Stand-in for Fabric Loader's FabricLoader: a production (non-development) loader whose config folder is <working folder>/config.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
    FabricLoader INSTANCE = new FabricLoader() { };

    static FabricLoader getInstance() {
        return INSTANCE;
    }

    default Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }

    default boolean isDevelopmentEnvironment() {
        return false;
    }

    default MappingResolver getMappingResolver() {
        return (namespace, className) -> className;
    }
}
