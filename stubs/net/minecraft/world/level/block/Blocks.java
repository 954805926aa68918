// Stand-in for Minecraft's Blocks: air, obsidian and the chest.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registers only air, obsidian and the chest, whereas Minecraft's Blocks registers every vanilla
 * block.
 */
public final class Blocks {
    public static final Block AIR = register("air", 0.0F);
    public static final Block OBSIDIAN = register("obsidian", 50.0F);
    public static final Block CHEST = register("chest", 2.5F);

    private static Block register(String path, float hardness) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return BuiltInRegistries.BLOCK.register(id, new Block(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id)).strength(hardness, hardness)));
    }
}
