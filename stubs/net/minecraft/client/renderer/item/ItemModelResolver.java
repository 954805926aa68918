// Stand-in for Minecraft's ItemModelResolver: picks the stack an item render state shows (there are no models).
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level, Entity owner, int seed) {
        state.stack = stack.copy();
        state.context = context;
    }
}
