// Stand-in for Fabric Loader's MappingResolver: the runtime here uses intermediary names, so every class name maps to itself.
package net.fabricmc.loader.api;

public interface MappingResolver {
    String mapClassName(String namespace, String className);
}
