// Stand-in for Minecraft's Items: the few vanilla items the example host, the currencies and the shop use.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", null);
    public static final Item OBSIDIAN = register("obsidian", Blocks.OBSIDIAN);
    public static final Item CHEST = register("chest", Blocks.CHEST);
    public static final Item EMERALD = register("emerald", null);
    /**
     * A plain item here, so its description id begins with item., while in Minecraft it is a block
     * item whose id begins with block.
     */
    public static final Item EMERALD_BLOCK = register("emerald_block", null);
    public static final Item GOLD_NUGGET = register("gold_nugget", null);
    public static final Item GOLD_INGOT = register("gold_ingot", null);
    public static final Item DIAMOND = register("diamond", null);
    public static final Item IRON_INGOT = register("iron_ingot", null);
    public static final Item APPLE = register("apple", null);

    private static Item register(String path, Block block) {
        Identifier id = Identifier.withDefaultNamespace(path);
        Item.Properties properties = new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id));
        return BuiltInRegistries.ITEM.register(id, block == null ? new Item(properties) : new BlockItem(block, properties.useBlockDescriptionPrefix()));
    }
}
