/*
 * Bootstraps the mod on NeoForge. It runs the shared init and wires the marketplace commands into
 * command registration. It opens the marketplace database at server start in the world's root
 * folder and closes it at shutdown. On the client it also binds the shop menu to its screen and
 * the shop block entity to its renderer, then runs client setup.
 */
package com.telverel.neoforge;

import com.telverel.TelveRelMod;
import com.telverel.client.MarketplaceShopScreen;
import com.telverel.client.renderer.MarketplaceShopBlockEntityRenderer;
import com.telverel.command.MarketplaceCommands;
import com.telverel.db.MarketplaceDBManager;
import com.telverel.neoforge.client.TelveRelModNeoForgeClient;
import com.telverel.registry.MarketplaceRegistry;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;

import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@Mod("telverel")
public class TelveRelModNeoForge {

    /**
     * NeoForge supplies the mod event bus, and the client-only listeners below attach to it.
     */
    public TelveRelModNeoForge(IEventBus modEventBus) {
        TelveRelMod.init();

        CommandRegistrationEvent.EVENT.register((dispatcher, registryAccess, selection) ->
            MarketplaceCommands.register(dispatcher));

        // Runs on each server start, so the database path follows whichever world is being loaded.
        LifecycleEvent.SERVER_STARTING.register(server ->
            MarketplaceDBManager.init(server.getWorldPath(LevelResource.ROOT)));

        LifecycleEvent.SERVER_STOPPING.register(server -> MarketplaceDBManager.close());

        // Screen and renderer classes exist only on the physical client, so a dedicated server
        // must skip this block.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            modEventBus.addListener(RegisterMenuScreensEvent.class, event ->
                event.register(MarketplaceRegistry.SHOP_MENU.get(),
                        (menu, playerInv, title) -> new MarketplaceShopScreen(menu, playerInv, title)));
            modEventBus.addListener(EntityRenderersEvent.RegisterRenderers.class, event ->
                event.registerBlockEntityRenderer(MarketplaceRegistry.SHOP_BLOCK_ENTITY.get(),
                        MarketplaceShopBlockEntityRenderer::new));
            TelveRelModNeoForgeClient.initClient();
        }
    }
}
