// Stand-in for Minecraft's ResourceKey: an id within a named registry.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(ResourceKey<T> registryKey, Identifier id) {
        return new ResourceKey<>(registryKey.identifier(), id);
    }
}
