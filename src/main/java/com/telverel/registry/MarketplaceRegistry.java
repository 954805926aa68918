/*
 * Registers the shop block, its block item, the shop tag item, the shop block entity type and the
 * shop menu through the platform layer. Each entry is stored as a supplier in a public static
 * field, and other code reads it with get(). init must run before any of those fields is used. The
 * block item and block entity suppliers call SHOP_BLOCK.get() inside their factories, so they need
 * the block registered first.
 */
package com.telverel.registry;

import com.telverel.block.MarketplaceShopBlock;
import com.telverel.block.entity.MarketplaceShopBlockEntity;
import com.telverel.inventory.MarketplaceShopMenu;
import com.telverel.item.ShopTagItem;
import com.rpgwarehouse.storage.platform.Platform;

public class MarketplaceRegistry {

    public static java.util.function.Supplier<net.minecraft.world.level.block.Block> SHOP_BLOCK;
    public static java.util.function.Supplier<net.minecraft.world.item.Item> SHOP_BLOCK_ITEM;
    public static java.util.function.Supplier<net.minecraft.world.item.Item> SHOP_TAG_ITEM;
    public static java.util.function.Supplier<net.minecraft.world.level.block.entity.BlockEntityType<MarketplaceShopBlockEntity>> SHOP_BLOCK_ENTITY;
    public static java.util.function.Supplier<net.minecraft.world.inventory.MenuType<MarketplaceShopMenu>> SHOP_MENU;

    public static void init() {
        // These identifiers build the ResourceKeys passed to setId, and they must match the string
        // ids handed to the platform registration calls.
        net.minecraft.resources.Identifier shopId = net.minecraft.resources.Identifier.fromNamespaceAndPath("telverel", "shop");
        net.minecraft.resources.Identifier shopTagId = net.minecraft.resources.Identifier.fromNamespaceAndPath("telverel", "shop_tag");

        // Strength 5.0 is hardness and 1200.0 is blast resistance. noOcclusion stops the block
        // from hiding neighbouring faces when rendering.
        SHOP_BLOCK = Platform.get().registerBlock("telverel:shop", () -> new MarketplaceShopBlock(
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                .setId(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BLOCK, shopId))
                .mapColor(net.minecraft.world.level.material.MapColor.COLOR_BLACK)
                .strength(5.0f, 1200.0f)
                .noOcclusion()));
        
        // Shares the id "telverel:shop" with the block. Block and item registries are
        // separate, so the two ids do not clash.
        SHOP_BLOCK_ITEM = Platform.get().registerItem("telverel:shop", () -> new net.minecraft.world.item.BlockItem(
            SHOP_BLOCK.get(), new net.minecraft.world.item.Item.Properties()
                .setId(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, shopId))
                .useBlockDescriptionPrefix()));

        // stacksTo(1) keeps each tag in its own stack, so the name read from a renamed tag belongs
        // to a single item.
        SHOP_TAG_ITEM = Platform.get().registerItem("telverel:shop_tag", () -> new ShopTagItem(
            new net.minecraft.world.item.Item.Properties()
                .setId(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, shopTagId))
                .stacksTo(1)));

        // The type is bound only to SHOP_BLOCK, so the shop entity is created only for that block.
        SHOP_BLOCK_ENTITY = Platform.get().registerBlockEntity("telverel:shop", () -> Platform.get().createBlockEntityType(
            MarketplaceShopBlockEntity::new, SHOP_BLOCK.get()));

        // The factory passes the window id, player inventory and extra buffer straight to the menu
        // constructor.
        SHOP_MENU = Platform.get().registerMenu("telverel:shop_menu", (id, inv, buf) -> new MarketplaceShopMenu(id, inv, buf));
    }
}
