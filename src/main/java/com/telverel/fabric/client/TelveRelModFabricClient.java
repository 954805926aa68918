/*
 * Client-side startup: links the shop menu type to its screen, attaches the custom renderer to
 * shop block entities, and registers the client's marketplace packet handlers, so opening a shop
 * shows the screen and server packets reach it.
 */
package com.telverel.fabric.client;

import com.telverel.client.MarketplacePacketsClient;
import com.telverel.client.MarketplaceShopScreen;
import com.telverel.client.renderer.MarketplaceShopBlockEntityRenderer;
import com.telverel.registry.MarketplaceRegistry;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;

public class TelveRelModFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        MenuScreens.register(MarketplaceRegistry.SHOP_MENU.get(), MarketplaceShopScreen::new);
        BlockEntityRenderers.register(MarketplaceRegistry.SHOP_BLOCK_ENTITY.get(), MarketplaceShopBlockEntityRenderer::new);
        MarketplacePacketsClient.registerClient();
    }
}
