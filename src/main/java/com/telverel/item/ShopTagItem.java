/*
 * Turns a placed obsidian block into an owned shop, or lets a shop's owner toggle its display
 * mode. Right-clicking obsidian first checks the player's active-shop count against the configured
 * limit. It then swaps in the shop block, fills its block entity with owner and name, and records
 * the shop in the database. Right-clicking an existing shop flips browse mode, but only for the
 * owner. The client side returns success at once, and all changes happen on the server.
 */
package com.telverel.item;

import com.telverel.block.entity.MarketplaceShopBlockEntity;
import com.telverel.registry.MarketplaceRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ShopTagItem extends Item {
    public ShopTagItem(Item.Properties properties) {
        super(properties);
    }
    
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
    
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client gets SUCCESS without doing anything, so the hand swing plays while world,
        // block entity and database changes stay on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.FAIL;
        
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        
        if (state.is(Blocks.OBSIDIAN)) {
            // Math.max keeps the limit at least 1, so a config value of 0 or below still allows
            // one shop. With a limit of 3 and 3 active shops, the check below refuses a fourth.
            int maxShops = Math.max(1, com.rpgwarehouse.storage.config.ModConfig.get().maxMarketplacesPerPlayer);
            int currentShops = com.telverel.db.MarketplaceDBManager.countActiveShops(player.getUUID());
            if (currentShops >= maxShops) {
                player.sendSystemMessage(Component.translatable("telverel.msg.shop_limit", 
                    currentShops, maxShops));
                return InteractionResult.FAIL;
            }
            
            ItemStack stack = context.getItemInHand();
            String shopName = "";
            // A stack renamed with a custom name supplies the shop name; otherwise the player's
            // display name is used.
            if (stack.has(DataComponents.CUSTOM_NAME)) {
                shopName = stack.getHoverName().getString();
            } else {
                shopName = player.getName().getString() + "'s Shop"; // Fallback
            }
            
            // Convert block
            level.setBlock(pos, MarketplaceRegistry.SHOP_BLOCK.get().defaultBlockState(), 3);
            
            // The pattern match skips owner setup if the new block has no shop entity. Owner
            // fields are set after setBlock because the entity only exists once the shop block is
            // placed.
            if (level.getBlockEntity(pos) instanceof MarketplaceShopBlockEntity be) {
                be.setOwnerUuid(player.getUUID());
                be.setOwnerName(player.getScoreboardName());
                be.setShopName(shopName);
                be.setChanged();
                // Passes the old obsidian state and the new shop state so clients receive the
                // block entity data with the owner and name just set.
                level.sendBlockUpdated(pos, state, level.getBlockState(pos), 3);
            }
            
            // The database row is keyed by dimension id and coordinates, and it feeds the
            // active-shop count checked above.
            com.telverel.db.MarketplaceDBManager.registerShop(player.getUUID(), level.dimension().identifier().toString(), pos.getX(), pos.getY(), pos.getZ());
            
            level.playSound(null, pos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1.0f, 1.0f);
            return InteractionResult.SUCCESS;
        } else if (state.is(MarketplaceRegistry.SHOP_BLOCK.get())) {
            if (level.getBlockEntity(pos) instanceof MarketplaceShopBlockEntity be) {
                if (player.getUUID().equals(be.getOwnerUuid())) {
                    // Each owner use flips the mode, so uses alternate between browse and bundle,
                    // with a message naming the new mode.
                    boolean newMode = !be.isBrowseMode();
                    be.setBrowseMode(newMode);
                    if (newMode) {
                        player.sendSystemMessage(Component.translatable("telverel.msg.mode_browse"));
                    } else {
                        player.sendSystemMessage(Component.translatable("telverel.msg.mode_bundle"));
                    }
                    level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 1.0f, 1.0f);
                    return InteractionResult.SUCCESS;
                } else {
                    player.sendSystemMessage(Component.translatable("telverel.msg.only_owner_manage"));
                    return InteractionResult.FAIL;
                }
            }
        }
        
        // Reached for any other block, and for a shop block that has no shop entity, so the use
        // falls through to default handling.
        return InteractionResult.PASS;
    }
}
