// Stand-in for Minecraft's Registries: the keys naming the block, item and dimension registries.
package net.minecraft.core.registries;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Registry keys for blocks, items and dimensions, each under the root registry.
 */
public final class Registries {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    public static final ResourceKey<Block> BLOCK = new ResourceKey<>(ROOT, Identifier.withDefaultNamespace("block"));
    public static final ResourceKey<Item> ITEM = new ResourceKey<>(ROOT, Identifier.withDefaultNamespace("item"));
    public static final ResourceKey<Level> DIMENSION = new ResourceKey<>(ROOT, Identifier.withDefaultNamespace("dimension"));
}
