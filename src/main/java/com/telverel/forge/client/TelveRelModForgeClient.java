/*
 * Once Forge's client setup event fires, registers the marketplace shop's screen, its block entity
 * renderer and the client packet handlers.
 */
package com.telverel.forge.client;

import com.telverel.client.MarketplacePacketsClient;
import com.telverel.client.MarketplaceShopScreen;
import com.telverel.client.renderer.MarketplaceShopBlockEntityRenderer;
import com.telverel.registry.MarketplaceRegistry;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Forge-only: mod-bus registration for {@link FMLClientSetupEvent}. Loaded only when the game is started in client runtime. */
public class TelveRelModForgeClient {
    public static void registerClient(BusGroup modBus) {
        FMLClientSetupEvent.getBus(modBus).addListener(TelveRelModForgeClient::onClientSetup);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers this body to the main thread, because mod setup events may run in
        // parallel and these registrations should not happen concurrently.
        event.enqueueWork(() -> {
            // Binds the shop menu type to a screen factory, so opening that menu on the client
            // builds a MarketplaceShopScreen.
            MenuScreens.register(
                MarketplaceRegistry.SHOP_MENU.get(),
                (menu, inv, title) ->
                    new MarketplaceShopScreen(menu, inv, title)
            );
            // The registry suppliers are read only here, after registration has finished, so get()
            // returns the registered types.
            BlockEntityRenderers.register(
                MarketplaceRegistry.SHOP_BLOCK_ENTITY.get(),
                MarketplaceShopBlockEntityRenderer::new
            );
            MarketplacePacketsClient.registerClient();
        });
    }
}
