/*
 * Registers the marketplace payload types with the platform layer and sends each player action to
 * the server as one payload. `registerClient` pairs six client-to-server payload types with their
 * codecs and installs one server-to-client receiver. That receiver copies a warehouse snapshot
 * into the open `MarketplaceShopMenu` on the client thread. Each `send*` method wraps its
 * arguments in the matching payload record and hands it to `Platform.get().sendToServer`.
 */
package com.telverel.client;

import com.telverel.inventory.MarketplaceShopMenu;
import com.telverel.network.MarketplacePackets;
import com.rpgwarehouse.storage.platform.Platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;

public class MarketplacePacketsClient {

    /**
     * Pairs each payload type with its codec so it can be encoded. The warehouse-sync receiver is
     * registered last, with its codec and a handler lambda.
     */
    public static void registerClient() {
        // Register C2S
        Platform.get().registerC2SPayload(
                MarketplacePackets.SetShopListingPayload.TYPE,
                MarketplacePackets.SetShopListingPayload.CODEC);
        Platform.get().registerC2SPayload(
                MarketplacePackets.RemoveShopListingPayload.TYPE,
                MarketplacePackets.RemoveShopListingPayload.CODEC);
        Platform.get().registerC2SPayload(
                MarketplacePackets.ToggleAutoRefillPayload.TYPE,
                MarketplacePackets.ToggleAutoRefillPayload.CODEC);
        Platform.get().registerC2SPayload(
                MarketplacePackets.ToggleBrowseModePayload.TYPE,
                MarketplacePackets.ToggleBrowseModePayload.CODEC);
        Platform.get().registerC2SPayload(
                MarketplacePackets.CustomerBuyPayload.TYPE,
                MarketplacePackets.CustomerBuyPayload.CODEC);
        Platform.get().registerC2SPayload(
                MarketplacePackets.ChangeMarketplaceTabPayload.TYPE,
                MarketplacePackets.ChangeMarketplaceTabPayload.CODEC);

        // Register S2C Receiver for Warehouse Sync
        Platform.get().registerClientReceiver(
            MarketplacePackets.UpdateMarketplaceWarehousePayload.TYPE,
            MarketplacePackets.UpdateMarketplaceWarehousePayload.CODEC,
            (payload, context) -> {
                // The handler body is queued on the client main thread through
                // `Minecraft.execute`, since it writes menu and container state that the rendering
                // thread reads.
                Minecraft.getInstance().execute(() -> {
                    LocalPlayer player = Minecraft.getInstance().player;
                    if (player != null) {
                        // The snapshot is dropped when there is no local player or when the open
                        // menu is not a marketplace shop menu.
                        if (player.containerMenu instanceof MarketplaceShopMenu menu) {
                            menu.activeTab = payload.activeTab();
                            menu.unlockedTabs = payload.unlockedTabs();
                            // Reads exactly 64 entries, so `tabNames()` must hold at least 64. An
                            // empty name becomes a 1-based default, e.g. an empty entry at index 2
                            // shows as "Tab 3".
                            for (int i = 0; i < 64; i++) {
                                menu.tabNames[i] = payload.tabNames()[i].isEmpty() ? ("Tab " + (i + 1)) : payload.tabNames()[i];
                            }
                            // Cleared before `putAll` so that slots unlocked since the last
                            // snapshot do not stay locked on the client.
                            menu.clientLockedSlots.clear();
                            menu.clientLockedSlots.putAll(payload.lockedSlots());
                            // Only indexes below the payload's item count are written, and slots
                            // past it keep their previous stacks. Each stack goes both into the
                            // client cache list and into the container backing the menu slots.
                            int size = payload.items().size();
                            for (int i = 0; i < size; i++) {
                                menu.clientWarehouseItems.set(i, payload.items().get(i));
                                menu.warehouseContainer.setItem(i, payload.items().get(i));
                            }
                        }
                    }
                });
            }
        );
    }

    /**
     * `shopSlot` selects the shop display slot, while `tab` and `slotIdx` locate the source item.
     * `isFromInventory` is passed through unchanged to say where that source is.
     */
    public static void sendSetShopListing(BlockPos shopPos, int shopSlot, int tab, int slotIdx, long price, String currency, boolean isFromInventory) {
        Platform.get().sendToServer(new MarketplacePackets.SetShopListingPayload(shopPos, shopSlot, tab, slotIdx, price, currency, isFromInventory));
    }

    public static void sendRemoveShopListing(BlockPos shopPos, int shopSlot) {
        Platform.get().sendToServer(new MarketplacePackets.RemoveShopListingPayload(shopPos, shopSlot));
    }

    public static void sendToggleAutoRefill(BlockPos shopPos, boolean enable) {
        Platform.get().sendToServer(new MarketplacePackets.ToggleAutoRefillPayload(shopPos, enable));
    }

    public static void sendToggleBrowseMode(BlockPos shopPos, boolean enable) {
        Platform.get().sendToServer(new MarketplacePackets.ToggleBrowseModePayload(shopPos, enable));
    }

    public static void sendCustomerBuy(BlockPos shopPos, int shopSlot) {
        Platform.get().sendToServer(new MarketplacePackets.CustomerBuyPayload(shopPos, shopSlot));
    }

    public static void sendChangeMarketplaceTab(int tabIndex) {
        Platform.get().sendToServer(new MarketplacePackets.ChangeMarketplaceTabPayload(tabIndex));
    }
}
