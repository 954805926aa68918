// Stand-in for Minecraft's Item: an item kind with its id, stack size and use hooks.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public class Item {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    /** "item.ns.path", or "block.ns.path" for an item named after its block. */
    public String getDescriptionId() {
        var id = properties.id.identifier();
        return (properties.blockPrefix ? "block." : "item.") + id.namespace() + "." + id.path();
    }

    public int getDefaultMaxStackSize() {
        return properties.maxStackSize;
    }

    /**
     * Always false here, while Minecraft's Item glints when the stack is enchanted.
     */
    public boolean isFoil(ItemStack stack) {
        return false;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private boolean blockPrefix;
        private int maxStackSize = 64;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockPrefix = true;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
