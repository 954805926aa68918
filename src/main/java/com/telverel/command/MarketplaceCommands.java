/*
 * Builds the /rpg_marketplace command tree, whose admin branch lets operators list shops,
 * force-close or teleport to a player's shops, page through an audit log, and read or change the
 * per-player shop limit. Most handlers resolve the "target" profile argument, use only its first
 * match, query MarketplaceDBManager and report back through the command source. Closing and
 * teleporting also write audit entries through logAudit. Closing also unlocks the target's
 * shop-listing warehouse slots, deregisters each shop record and clears the shop block where its
 * chunk is loaded.
 */
package com.telverel.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.telverel.db.MarketplaceDBManager;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;

public class MarketplaceCommands {

    /**
     * The permission check sits on the "admin" literal, so every subcommand below it needs
     * gamemaster level. audit-log without a page runs page 1, and the integer(1) bound rejects
     * page 0 or negatives before any handler runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("rpg_marketplace")
            .then(Commands.literal("admin")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("list-shops")
                    .executes(MarketplaceCommands::adminListAllShops)
                    .then(Commands.argument("target", GameProfileArgument.gameProfile())
                        .executes(MarketplaceCommands::adminListPlayerShops)
                    )
                )
                .then(Commands.literal("close-shop")
                    .then(Commands.argument("target", GameProfileArgument.gameProfile())
                        .executes(MarketplaceCommands::adminClosePlayerShops)
                    )
                )
                .then(Commands.literal("teleport-to-shop")
                    .then(Commands.argument("target", GameProfileArgument.gameProfile())
                        .executes(MarketplaceCommands::adminTeleportToPlayerShop)
                    )
                )
                .then(Commands.literal("audit-log")
                    .then(Commands.argument("target", GameProfileArgument.gameProfile())
                        .executes(ctx -> adminAuditLog(ctx, 1))
                        .then(Commands.argument("page", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                            .executes(ctx -> adminAuditLog(ctx, com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "page")))
                        )
                    )
                )
                .then(Commands.literal("max-shops")
                    .executes(ctx -> {
                        // Returning the current limit rather than 1 makes it the command's numeric
                        // result, so callers such as execute store can read it.
                        int current = com.rpgwarehouse.storage.config.ModConfig.get().maxMarketplacesPerPlayer;
                        ctx.getSource().sendSuccess(() -> Component.literal("[RPG Marketplace] Max shops per player: " + current), false);
                        return current;
                    })
                    .then(Commands.argument("limit", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            int newVal = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "limit");
                            // The in-memory config is changed first, then saved, and then pushed
                            // to every online player so their copies match the new limit.
                            com.rpgwarehouse.storage.config.ModConfig.get().maxMarketplacesPerPlayer = newVal;
                            com.rpgwarehouse.storage.config.ModConfig.save();
                            for (net.minecraft.server.level.ServerPlayer p : ctx.getSource().getServer().getPlayerList().getPlayers()) {
                                com.rpgwarehouse.storage.network.ModPackets.sendConfigSync(p);
                            }
                            // The true flag also broadcasts the change to other operators, unlike
                            // the read-only query above.
                            ctx.getSource().sendSuccess(() -> Component.literal("[RPG Marketplace] Set max shops per player to " + newVal), true);
                            return 1;
                        })
                    )
                )
            )
        );
    }

    /**
     * Lists every registered shop with its owner's UUID rather than a name. It returns 1 even when
     * nothing is registered, and it has no exception handling of its own.
     */
    private static int adminListAllShops(CommandContext<CommandSourceStack> context) {
        List<MarketplaceDBManager.ShopRecord> shops = MarketplaceDBManager.getAllShops();
        if (shops.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.translatable("telverel.msg.no_active_shops"), false);
            return 1;
        }
        context.getSource().sendSuccess(() -> Component.translatable("telverel.msg.active_shops_header"), false);
        for (MarketplaceDBManager.ShopRecord r : shops) {
            // Each loop variable is effectively final, so each lambda captures its own record.
            context.getSource().sendSuccess(() -> Component.literal(String.format("- Placer: %s | World: %s | Pos: %d, %d, %d", 
                r.ownerUuid.toString(), r.worldId, r.x, r.y, r.z)), false);
        }
        return 1;
    }

    /**
     * Lists one player's shops, or returns 0 when the target resolves to no profile or the lookup
     * throws.
     */
    private static int adminListPlayerShops(CommandContext<CommandSourceStack> context) {
        try {
            Collection<NameAndId> profiles = GameProfileArgument.getGameProfiles(context, "target");
            if (profiles.isEmpty()) {
                context.getSource().sendFailure(Component.translatable("telverel.msg.player_not_found"));
                return 0;
            }
            // If the selector matches several players, for example three, only the first one
            // returned is listed and the rest are ignored.
            NameAndId profile = profiles.iterator().next();
            UUID uuid = profile.id();
            List<MarketplaceDBManager.ShopCoords> shops = MarketplaceDBManager.getPlayerShops(uuid);
            if (shops.isEmpty()) {
                context.getSource().sendSuccess(() -> Component.translatable("telverel.msg.player_no_active_shops", profile.name()), false);
                return 1;
            }
            context.getSource().sendSuccess(() -> Component.translatable("telverel.msg.player_shops_header", profile.name()), false);
            for (MarketplaceDBManager.ShopCoords c : shops) {
                context.getSource().sendSuccess(() -> Component.literal(String.format("- Pos: %d, %d, %d | World: %s", c.x, c.y, c.z, c.worldId)), false);
            }
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("telverel.msg.list_shops_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * The steps run in a fixed order: slots are unlocked, then each shop is deregistered, its
     * block cleared and an audit line written, and finally the admin and the owner are told.
     */
    private static int adminClosePlayerShops(CommandContext<CommandSourceStack> context) {
        try {
            Collection<NameAndId> profiles = GameProfileArgument.getGameProfiles(context, "target");
            if (profiles.isEmpty()) {
                context.getSource().sendFailure(Component.translatable("telverel.msg.player_not_found"));
                return 0;
            }
            NameAndId profile = profiles.iterator().next();
            UUID targetUuid = profile.id();
            String targetName = profile.name();

            List<MarketplaceDBManager.ShopCoords> shops = MarketplaceDBManager.getPlayerShops(targetUuid);
            if (shops.isEmpty()) {
                context.getSource().sendFailure(Component.translatable("telverel.msg.player_no_shops_close", targetName));
                return 0;
            }

            // Console and other entity-less sources have no scoreboard name, so "Server" is
            // recorded as the actor instead.
            String adminName = context.getSource().getEntity() != null ? context.getSource().getEntity().getScoreboardName() : "Server";
            com.rpgwarehouse.storage.api.IWarehouseAPI whApi = com.rpgwarehouse.storage.RPGWarehouseMod.getAPI();
            
            // Unlock all their shops listings
            whApi.getLockedSlots(targetUuid).forEach((key, lockReason) -> {
                if (lockReason != null && lockReason.startsWith("Shop Listing")) {
                    String[] parts = key.split(":");
                    int tab = Integer.parseInt(parts[0]);
                    int slot = Integer.parseInt(parts[1]);
                    whApi.unlockSlot(targetUuid, tab, slot);
                }
            });

            int closedCount = 0;
            for (MarketplaceDBManager.ShopCoords c : shops) {
                // The record is removed even when the block cannot be cleared. A shop in an
                // unknown dimension or an unloaded chunk keeps its block in the world.
                MarketplaceDBManager.deregisterShop(c.worldId, c.x, c.y, c.z);
                net.minecraft.server.level.ServerLevel level = context.getSource().getServer().getLevel(
                    net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, 
                    net.minecraft.resources.Identifier.parse(c.worldId)));
                if (level != null) {
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(c.x, c.y, c.z);
                    if (level.isLoaded(pos)) {
                        // Flag 3 combines neighbour updates with sending the change to clients, so
                        // the removal shows at once.
                        level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    }
                }
                
                MarketplaceDBManager.logAudit(adminName, "Closed shop of " + targetName + " at " + c.worldId + " (" + c.x + "," + c.y + "," + c.z + ")");
                closedCount++;
            }

            // closedCount is reassigned in the loop, so the lambda needs this effectively final
            // copy.
            int finalClosedCount = closedCount;
            context.getSource().sendSuccess(() -> Component.translatable("telverel.msg.close_shops_success", finalClosedCount, targetName), true);
            
            // Only an online owner gets the notice, and an offline owner is not told later by this
            // code.
            net.minecraft.server.level.ServerPlayer onlinePlayer = context.getSource().getServer().getPlayerList().getPlayer(targetUuid);
            if (onlinePlayer != null) {
                onlinePlayer.sendSystemMessage(Component.translatable("telverel.msg.admin_closed_shops"));
            }
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("telverel.msg.close_shops_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * getPlayerOrException throws when the command runs from the console, so that case ends in the
     * catch as a teleport error returning 0.
     */
    private static int adminTeleportToPlayerShop(CommandContext<CommandSourceStack> context) {
        try {
            net.minecraft.server.level.ServerPlayer admin = context.getSource().getPlayerOrException();
            Collection<NameAndId> profiles = GameProfileArgument.getGameProfiles(context, "target");
            if (profiles.isEmpty()) {
                context.getSource().sendFailure(Component.translatable("telverel.msg.player_not_found"));
                return 0;
            }
            NameAndId profile = profiles.iterator().next();
            UUID targetUuid = profile.id();

            List<MarketplaceDBManager.ShopCoords> shops = MarketplaceDBManager.getPlayerShops(targetUuid);
            if (shops.isEmpty()) {
                context.getSource().sendFailure(Component.translatable("telverel.msg.player_no_shops_teleport", profile.name()));
                return 0;
            }

            // Only the first shop in the list returned by getPlayerShops is used.
            MarketplaceDBManager.ShopCoords c = shops.get(0);
            net.minecraft.server.level.ServerLevel level = context.getSource().getServer().getLevel(
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, 
                net.minecraft.resources.Identifier.parse(c.worldId)));

            if (level != null) {
                // The +0.5 offsets centre the admin on the block and +1.0 puts them on top of it,
                // so a shop at 10, 64, -5 gives 10.5, 65.0, -4.5. The empty set makes the
                // coordinates absolute, and the admin's current facing is kept.
                admin.teleportTo(level, c.x + 0.5, c.y + 1.0, c.z + 0.5, java.util.Set.of(), admin.getYRot(), admin.getXRot(), false);
                context.getSource().sendSuccess(() -> Component.translatable("telverel.msg.teleport_success", profile.name(), c.x, c.y, c.z), true);
                
                String adminName = admin.getScoreboardName();
                // Unlike the close log, this entry leaves out the dimension and gives coordinates
                // only.
                MarketplaceDBManager.logAudit(adminName, "Teleported to shop of " + profile.name() + " at " + c.x + "," + c.y + "," + c.z);
                return 1;
            } else {
                context.getSource().sendFailure(Component.translatable("telverel.msg.dimension_not_loaded"));
                return 0;
            }
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("telverel.msg.teleport_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Shows one page of up to 10 entries, looked up by the profile's name rather than its UUID.
     */
    private static int adminAuditLog(CommandContext<CommandSourceStack> context, int page) {
        try {
            Collection<NameAndId> profiles = GameProfileArgument.getGameProfiles(context, "target");
            if (profiles.isEmpty()) {
                context.getSource().sendFailure(Component.translatable("telverel.msg.player_not_found"));
                return 0;
            }
            NameAndId profile = profiles.iterator().next();
            String playerName = profile.name();

            List<String> logs = MarketplaceDBManager.getPlayerAuditLogs(playerName, page, 10);
            // An empty result covers both a player with no entries and a page number past the last
            // page, and both count as success.
            if (logs.isEmpty()) {
                context.getSource().sendSuccess(() -> Component.translatable("telverel.msg.audit_no_logs", playerName, page), false);
                return 1;
            }

            context.getSource().sendSuccess(() -> Component.translatable("telverel.msg.audit_header", playerName, page), false);
            for (String log : logs) {
                context.getSource().sendSuccess(() -> Component.literal(log), false);
            }
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.translatable("telverel.msg.error", e.getMessage()));
            return 0;
        }
    }
}
