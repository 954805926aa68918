/*
 * Defines the shop block. It carries a MarketplaceShopBlockEntity, opens the shop menu when used,
 * and turns back into a plain chest when its shop is missing from the database or a player breaks
 * it. Break speed is gated: on the server only the owner stored in the block entity or a
 * gamemaster-level player can mine a registered shop, while an unregistered one breaks normally.
 * The database check is keyed by dimension id and x, y, z.
 */
package com.telverel.block;

import com.telverel.block.entity.MarketplaceShopBlockEntity;
import com.telverel.db.MarketplaceDBManager;
import com.rpgwarehouse.storage.platform.Platform;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class MarketplaceShopBlock extends BaseEntityBlock {
    public MarketplaceShopBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new MarketplaceShopBlockEntity(pos, state); }

    @Override
    public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server checks the database and opens menus; the client falls straight through
        // to SUCCESS.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            // The dimension id plus x, y, z form the database key, for example
            // "minecraft:overworld" at 10, 64, -5.
            String worldId = level.dimension().identifier().toString();

            if (!MarketplaceDBManager.isShopRegistered(worldId, pos.getX(), pos.getY(), pos.getZ())) {
                // Shop is not in the database: turn it back into a plain chest
                level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
                serverPlayer.sendSystemMessage(Component.translatable("telverel.message.shop_closed_admin"));
                return InteractionResult.FAIL;
            }

            // The menu opens only when the block entity here is the shop type; otherwise nothing
            // opens but SUCCESS is still returned.
            if (level.getBlockEntity(pos) instanceof MarketplaceShopBlockEntity be) {
                Platform.get().openMenu(serverPlayer, be);
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        // Super runs first with the shop's state, so drops come from the shop; the chest is placed
        // afterwards.
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
        // Put a plain chest back in place of the shop
        level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Gamemaster permission lets any admin mine any shop.
        boolean isAdmin = Commands.LEVEL_GAMEMASTERS.check(player.permissions());

        // The client skips the database check and decides from the synced owner UUID alone; a
        // non-owner non-admin gets zero progress.
        if (player.level().isClientSide()) {
            if (level.getBlockEntity(pos) instanceof MarketplaceShopBlockEntity shopBe) {
                if (player.getUUID().equals(shopBe.getOwnerUuid()) || isAdmin) {
                    return super.getDestroyProgress(state, player, level, pos);
                }
            }
            return 0.0F;
        }
        
        String worldId = player.level().dimension().identifier().toString();
        // A shop missing from the database breaks at normal speed for anyone.
        if (!MarketplaceDBManager.isShopRegistered(worldId, pos.getX(), pos.getY(), pos.getZ())) {
            return super.getDestroyProgress(state, player, level, pos);
        }

        if (level.getBlockEntity(pos) instanceof MarketplaceShopBlockEntity shopBe) {
            if (player.getUUID().equals(shopBe.getOwnerUuid()) || isAdmin) {
                return super.getDestroyProgress(state, player, level, pos);
            }
        }
        // Zero progress means the block never finishes breaking for this player.
        return 0.0F;
    }
}
