/*
 * Defines the network payloads for a player shop block and registers the server handlers that let
 * its owner list warehouse items, remove listings and toggle auto-refill and browse mode, and that
 * let other players buy. Each handler looks up the MarketplaceShopBlockEntity at the payload's
 * position and checks ownership. It then moves items and currency through the warehouse API and
 * DatabaseManager and records or clears the listing on the block entity. A listed warehouse slot
 * stays locked with a reason naming its shop slot, and it is unlocked again when the listing is
 * removed or sold. After changes made through an open MarketplaceShopMenu,
 * sendUpdateMarketplaceWarehouse pushes tab names, locked slots and item stacks back to the
 * client.
 */
package com.telverel.network;

import com.telverel.block.entity.MarketplaceShopBlockEntity;
import com.telverel.inventory.MarketplaceShopMenu;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.rpgwarehouse.storage.platform.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Registers and handles all Marketplace network packets.
 */
public class MarketplacePackets {

    /**
     * Owner request to list one item in shop slot shopSlot (0 to 63). When isFromInventory is
     * true, slotIdx is a player inventory slot whose stack is first moved into warehouse tab tab.
     * Otherwise it is a slot of that warehouse tab.
     */
    public record SetShopListingPayload(BlockPos pos, int shopSlot, int tab, int slotIdx, long price, String currency, boolean isFromInventory) implements CustomPacketPayload {
        public static final Type<SetShopListingPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telverel", "set_shop_listing"));
        /**
         * Hand-written codec. Decode must read exactly what encode writes and in the same order:
         * position, shop slot, tab, slot index, price as a long, currency string, flag. Java
         * evaluates the constructor arguments left to right, which keeps the reads in that order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SetShopListingPayload> CODEC = new StreamCodec<>() {
            @Override
            public SetShopListingPayload decode(RegistryFriendlyByteBuf buf) {
                return new SetShopListingPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readInt(), buf.readInt(), buf.readInt(), buf.readLong(), buf.readUtf(), buf.readBoolean());
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, SetShopListingPayload msg) {
                BlockPos.STREAM_CODEC.encode(buf, msg.pos());
                buf.writeInt(msg.shopSlot());
                buf.writeInt(msg.tab());
                buf.writeInt(msg.slotIdx());
                buf.writeLong(msg.price());
                buf.writeUtf(msg.currency());
                buf.writeBoolean(msg.isFromInventory());
            }
        };
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Owner request to clear one shop slot's listing. The composite codec writes the position and
     * then the slot int, and decode reads them back in the same order.
     */
    public record RemoveShopListingPayload(BlockPos pos, int shopSlot) implements CustomPacketPayload {
        public static final Type<RemoveShopListingPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telverel", "remove_shop_listing"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RemoveShopListingPayload> CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, RemoveShopListingPayload::pos, ByteBufCodecs.INT, RemoveShopListingPayload::shopSlot, RemoveShopListingPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Owner switch for the block entity's auto-refill flag. When the flag is on, sold listings are
     * relisted from matching warehouse stock.
     */
    public record ToggleAutoRefillPayload(BlockPos pos, boolean enable) implements CustomPacketPayload {
        public static final Type< ToggleAutoRefillPayload > TYPE = new Type< >(Identifier.fromNamespaceAndPath("telverel", "toggle_auto_refill"));
        public static final StreamCodec< RegistryFriendlyByteBuf, ToggleAutoRefillPayload > CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, ToggleAutoRefillPayload::pos, ByteBufCodecs.BOOL, ToggleAutoRefillPayload::enable, ToggleAutoRefillPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Owner switch between browse mode, where customers buy single listings, and bundle mode,
     * where one purchase takes every active listing.
     */
    public record ToggleBrowseModePayload(BlockPos pos, boolean enable) implements CustomPacketPayload {
        public static final Type<ToggleBrowseModePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telverel", "toggle_browse_mode"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ToggleBrowseModePayload> CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, ToggleBrowseModePayload::pos, ByteBufCodecs.BOOL, ToggleBrowseModePayload::enable, ToggleBrowseModePayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Customer purchase request. shopSlot is only read in browse mode; in bundle mode the whole
     * shop is bought whatever slot is sent.
     */
    public record CustomerBuyPayload(BlockPos pos, int shopSlot) implements CustomPacketPayload {
        public static final Type<CustomerBuyPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telverel", "customer_buy"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CustomerBuyPayload> CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, CustomerBuyPayload::pos, ByteBufCodecs.INT, CustomerBuyPayload::shopSlot, CustomerBuyPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client request to show another warehouse tab in the open marketplace menu. The server
     * answers with a fresh UpdateMarketplaceWarehousePayload.
     */
    public record ChangeMarketplaceTabPayload(int newTab) implements CustomPacketPayload {
        public static final Type< ChangeMarketplaceTabPayload > TYPE = new Type< >(Identifier.fromNamespaceAndPath("telverel", "change_marketplace_tab"));
        public static final StreamCodec< RegistryFriendlyByteBuf, ChangeMarketplaceTabPayload > CODEC = StreamCodec.composite(ByteBufCodecs.INT, ChangeMarketplaceTabPayload::newTab, ChangeMarketplaceTabPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Server-to-client snapshot of the menu's warehouse view. lockedSlots keys have the form
     * "tab:slot", as built by sendUpdateMarketplaceWarehouse, and items holds the stacks for the
     * shown slots in slot order.
     */
    public record UpdateMarketplaceWarehousePayload(int activeTab, int unlockedTabs, String[] tabNames, Map<String, String> lockedSlots, List<ItemStack> items) implements CustomPacketPayload {
        public static final Type< UpdateMarketplaceWarehousePayload > TYPE = new Type< >(Identifier.fromNamespaceAndPath("telverel", "update_marketplace_warehouse"));
        public static final StreamCodec< RegistryFriendlyByteBuf, UpdateMarketplaceWarehousePayload > CODEC = new StreamCodec< >() {
            @Override
            public UpdateMarketplaceWarehousePayload decode(RegistryFriendlyByteBuf buf) {
                int activeTab = buf.readInt();
                int unlockedTabs = buf.readInt();
                // Exactly 64 tab names are always read, so encode must write 64. This means
                // tabNames needs at least 64 entries when encoding.
                String[] tabNames = new String[64];
                for (int i = 0; i < 64; i++) { tabNames[i] = buf.readUtf(); }

                int lockedSize = buf.readInt();
                Map< String, String > lockedSlots = new HashMap< >();
                // Entries arrive as key and value string pairs after a leading count. Map order on
                // the wire does not matter because they are put back into a HashMap.
                for (int i = 0; i < lockedSize; i++) { lockedSlots.put(buf.readUtf(), buf.readUtf()); }

                int size = buf.readInt();
                List< ItemStack > items = new ArrayList< >();
                // OPTIONAL_STREAM_CODEC accepts empty stacks, so empty warehouse slots keep their
                // positions in the list.
                for (int i = 0; i < size; i++) { items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)); }
                return new UpdateMarketplaceWarehousePayload(activeTab, unlockedTabs, tabNames, lockedSlots, items);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, UpdateMarketplaceWarehousePayload msg) {
                buf.writeInt(msg.activeTab);
                buf.writeInt(msg.unlockedTabs);
                // Null names are sent as empty strings, so writeUtf never receives null and the
                // count stays fixed at 64.
                for (int i = 0; i < 64; i++) { buf.writeUtf(msg.tabNames[i] != null ? msg.tabNames[i] : ""); }

                buf.writeInt(msg.lockedSlots.size());
                for (Map.Entry< String, String > entry : msg.lockedSlots.entrySet()) {
                    buf.writeUtf(entry.getKey());
                    buf.writeUtf(entry.getValue());
                }

                buf.writeInt(msg.items.size());
                for (ItemStack stack : msg.items) { ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack); }
            }
        };
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Registers one server-to-client payload and six server receivers. This must run before any of
     * these payloads can be sent or handled.
     */
    public static void register() {
        Platform.get().registerS2CPayload(UpdateMarketplaceWarehousePayload.TYPE, UpdateMarketplaceWarehousePayload.CODEC);

        // The checks run in order, and each one that fails returns before anything changes. The
        // checks are: ownership, positive price, shop slot range, unlocked tab, and slot index
        // range. The inventory item is then moved if needed, the slot must be non-empty and
        // unlocked, and the listing cap must allow it. Only then are the locks and the listing
        // written.
        Platform.get().registerServerReceiver(SetShopListingPayload.TYPE, SetShopListingPayload.CODEC, (payload, player) -> {
            BlockPos pos = payload.pos(); int shopSlot = payload.shopSlot(); int tab = payload.tab(); int slotIdx = payload.slotIdx(); long price = payload.price(); String currency = payload.currency(); boolean isFromInventory = payload.isFromInventory();
            if (player.level().getBlockEntity(pos) instanceof MarketplaceShopBlockEntity be) {
                if (!player.getUUID().equals(be.getOwnerUuid())) { player.sendSystemMessage(Component.translatable("telverel.msg.only_owner_manage")); return; }
                if (price <= 0) { player.sendSystemMessage(Component.translatable("telverel.msg.price_positive")); return; }
                // Shop slots are a fixed block of 64, matching the loops over 0 to 63 in the block
                // entity checks below.
                if (shopSlot < 0 || shopSlot >= 64) return;
                // The tab must be one of the player's unlocked warehouse tabs. The player is the
                // owner here, because that check passed above.
                if (tab < 0 || tab >= DatabaseManager.getUnlockedTabs(player.getUUID())) return;
                int totalWarehouseSlots = ModConfig.get().columns * ModConfig.get().rows;
                // The slot index is checked against the inventory size or the warehouse grid. For
                // example, with 9 columns and 6 rows a warehouse index must be 0 to 53.
                int slotLimit = isFromInventory ? player.getInventory().getContainerSize() : totalWarehouseSlots;
                if (slotIdx < 0 || slotIdx >= slotLimit) return;

                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();

                int targetSlotIdx = slotIdx;
                // The inventory stack is copied into the first empty slot of the chosen tab, and
                // the inventory slot is then cleared. From here on the listing refers to that
                // warehouse slot instead of the inventory index.
                if (isFromInventory) {
                    int firstEmpty = -1;
                    for (int s = 0; s < totalWarehouseSlots; s++) { if (whApi.getItemInSlot(player.getUUID(), tab, s).isEmpty()) { firstEmpty = s; break; } }
                    if (firstEmpty == -1) { player.sendSystemMessage(Component.translatable("telverel.msg.warehouse_full")); return; }
                    ItemStack invStack = player.getInventory().getItem(slotIdx);
                    if (invStack.isEmpty()) { player.sendSystemMessage(Component.translatable("telverel.msg.inventory_empty")); return; }
                    whApi.setItemInSlot(player.getUUID(), tab, firstEmpty, invStack.copy()); player.getInventory().setItem(slotIdx, ItemStack.EMPTY); targetSlotIdx = firstEmpty;
                }

                ItemStack stack = whApi.getItemInSlot(player.getUUID(), tab, targetSlotIdx);
                // A locked slot is already reserved, for example by another listing, so the same
                // stack cannot back two listings.
                if (stack.isEmpty() || whApi.isSlotLocked(player.getUUID(), tab, targetSlotIdx)) { player.sendSystemMessage(Component.translatable("telverel.msg.item_empty_locked")); return; }

                // Counts occupied shop slots to enforce the configured per-shop cap.
                int activeCount = 0; for (int i = 0; i < 64; i++) if (be.isSlotActive(i)) activeCount++;
                int maxListings = ModConfig.get().maxMarketplaceListingsPerShop;
                // Replacing an existing listing is allowed even at the cap, because the count does
                // not grow. For example, with a cap of 10 and 10 active slots, re-listing into an
                // active shop slot 3 passes, while listing into an empty slot is refused.
                if (activeCount >= maxListings && !be.isSlotActive(shopSlot)) { player.sendSystemMessage(Component.translatable("telverel.msg.shop_listings_cap", activeCount, maxListings)); return; }

                // The lock reason uses the 1-based slot number, so shop slot 0 gives "Shop Listing
                // 1".
                String lockReason = "Shop Listing " + (shopSlot + 1);
                // When a shop slot is overwritten, the warehouse slot it pointed to is unlocked
                // first so it does not stay locked with no listing.
                if (be.isSlotActive(shopSlot)) whApi.unlockSlot(player.getUUID(), be.getSlotTab(shopSlot), be.getSlotIndex(shopSlot));
                whApi.lockSlot(player.getUUID(), tab, targetSlotIdx, lockReason);

                // The stack is cached on the block entity. Purchases later compare the owner's
                // live warehouse stack against this cached count.
                be.setListing(shopSlot, true, tab, targetSlotIdx, price, currency, stack);

                player.sendSystemMessage(Component.translatable("telverel.msg.list_success", stack.getHoverName(), price, currency));

                // Refreshes the owner's client view so the newly locked slot shows as listed.
                if (player.containerMenu instanceof MarketplaceShopMenu menu) { sendUpdateMarketplaceWarehouse(player, menu); }
            }
        });

        // An out-of-range or inactive shop slot is silently ignored. Only the owner gets a message
        // when refused.
        Platform.get().registerServerReceiver(RemoveShopListingPayload.TYPE, RemoveShopListingPayload.CODEC, (payload, player) -> {
            BlockPos pos = payload.pos(); int shopSlot = payload.shopSlot();
            if (player.level().getBlockEntity(pos) instanceof MarketplaceShopBlockEntity be) {
                if (!player.getUUID().equals(be.getOwnerUuid())) { player.sendSystemMessage(Component.translatable("telverel.msg.only_owner_manage")); return; }
                if (shopSlot >= 0 && shopSlot < 64 && be.isSlotActive(shopSlot)) {
                    IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                    int tab = be.getSlotTab(shopSlot); int slotIdx = be.getSlotIndex(shopSlot);
                    // The unlock uses the coordinates read from the listing, so it has to happen
                    // before clearListing erases them.
                    whApi.unlockSlot(player.getUUID(), tab, slotIdx);
                    be.clearListing(shopSlot);
                    player.sendSystemMessage(Component.translatable("telverel.msg.remove_listing_success"));

                    if (player.containerMenu instanceof MarketplaceShopMenu menu) { sendUpdateMarketplaceWarehouse(player, menu); }
                }
            }
        });

        // Only flips the stored flag. Refills happen later inside the purchase handler.
        Platform.get().registerServerReceiver(ToggleAutoRefillPayload.TYPE, ToggleAutoRefillPayload.CODEC, (payload, player) -> {
            BlockPos pos = payload.pos(); boolean enable = payload.enable();
            if (player.level().getBlockEntity(pos) instanceof MarketplaceShopBlockEntity be) {
                if (!player.getUUID().equals(be.getOwnerUuid())) { player.sendSystemMessage(Component.translatable("telverel.msg.only_owner_autorefill")); return; }
                be.setAutoRefill(enable);
                player.sendSystemMessage(Component.translatable(enable ? "telverel.msg.autorefill_on" : "telverel.msg.autorefill_off"));
            }
        });

        // Besides storing the flag, marks the block entity for saving and sends a block update.
        // Flag 3 notifies neighbours and clients, so clients get the new mode.
        Platform.get().registerServerReceiver(ToggleBrowseModePayload.TYPE, ToggleBrowseModePayload.CODEC, (payload, player) -> {
            BlockPos pos = payload.pos(); boolean enable = payload.enable();
            if (player.level().getBlockEntity(pos) instanceof MarketplaceShopBlockEntity be) {
                if (!player.getUUID().equals(be.getOwnerUuid())) { player.sendSystemMessage(Component.translatable("telverel.msg.only_owner_manage")); return; }
                be.setBrowseMode(enable);
                player.sendSystemMessage(Component.translatable(enable ? "telverel.msg.browse_mode_on" : "telverel.msg.browse_mode_off"));
                be.setChanged();
                player.level().sendBlockUpdated(pos, player.level().getBlockState(pos), player.level().getBlockState(pos), 3);
            }
        });

        // Handles purchases in two modes. Browse mode buys one listing. Bundle mode buys every
        // active listing for a single price. In both modes currency moves only after all stock and
        // space checks pass.
        Platform.get().registerServerReceiver(CustomerBuyPayload.TYPE, CustomerBuyPayload.CODEC, (payload, player) -> {
            BlockPos pos = payload.pos(); int shopSlot = payload.shopSlot();
            if (player.level().getBlockEntity(pos) instanceof MarketplaceShopBlockEntity be) {
                // Owners are refused so they cannot pay themselves.
                if (player.getUUID().equals(be.getOwnerUuid())) { player.sendSystemMessage(Component.translatable("telverel.msg.cannot_buy_self")); return; }

                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                UUID ownerUuid = be.getOwnerUuid();

                if (be.isBrowseMode()) {
                    if (shopSlot < 0 || shopSlot >= 64 || !be.isSlotActive(shopSlot)) { player.sendSystemMessage(Component.translatable("telverel.msg.no_listings")); return; }

                    int tab = be.getSlotTab(shopSlot); int slotIdx = be.getSlotIndex(shopSlot);
                    ItemStack ownerStack = whApi.getItemInSlot(ownerUuid, tab, slotIdx);
                    ItemStack cachedStack = be.getSlotCachedStack(shopSlot);

                    // The owner's warehouse slot must still hold at least the listed count. The
                    // owner may have changed that slot's contents since listing.
                    if (ownerStack.isEmpty() || ownerStack.getCount() < cachedStack.getCount()) { player.sendSystemMessage(Component.translatable("telverel.msg.out_of_stock")); return; }

                    long price = be.getSlotPrice(shopSlot); String currency = be.getSlotCurrency(shopSlot);
                    // The balance is checked before any item or currency moves.
                    long customerBalance = whApi.countCurrency(player.getUUID(), currency);
                    if (customerBalance < price) { player.sendSystemMessage(Component.translatable("telverel.msg.insufficient_funds", price, currency)); return; }

                    // The bought stack takes its item and components from the owner's current
                    // stack, and its count from the listing.
                    ItemStack boughtStack = ownerStack.copy(); boughtStack.setCount(cachedStack.getCount());

                    // Estimates room in the first 36 inventory slots. An empty slot absorbs a full
                    // max stack, and a matching stack absorbs its free room. For example, buying
                    // 20 of a 64-stack item with one matching stack of 50 leaves 6 to fit. The
                    // next empty slot drives the count negative and ends the loop.
                    int countToFit = boughtStack.getCount();
                    for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                        if (i < 36) {
                            ItemStack invStack = player.getInventory().getItem(i);
                            if (invStack.isEmpty()) { countToFit -= boughtStack.getMaxStackSize(); }
                            else if (ItemStack.isSameItemSameComponents(invStack, boughtStack)) { countToFit -= (invStack.getMaxStackSize() - invStack.getCount()); }
                            if (countToFit <= 0) break;
                        }
                    }
                    // If the inventory cannot take it all, the purchase proceeds only when at
                    // least one of the buyer's unlocked warehouse tabs has an empty slot for the
                    // leftover.
                    if (countToFit > 0) {
                        boolean hasWarehouseSlot = false; int columns = ModConfig.get().columns; int rows = ModConfig.get().rows; int totalSlots = columns * rows; int unlockedTabs = DatabaseManager.getUnlockedTabs(player.getUUID());
                        for (int t = 0; t < unlockedTabs; t++) {
                            NonNullList< ItemStack > items = DatabaseManager.getItems(player.getUUID(), t, totalSlots);
                            for (int s = 0; s < totalSlots; s++) { if (items.get(s).isEmpty()) { hasWarehouseSlot = true; break; } }
                            if (hasWarehouseSlot) break;
                        }
                        if (!hasWarehouseSlot) { player.sendSystemMessage(Component.translatable("telverel.msg.no_space")); return; }
                    }

                    // If spendCurrency returns false, nothing has been moved and the customer only
                    // gets the failure message.
                    if (whApi.spendCurrency(player.getUUID(), currency, price)) {
                        whApi.giveCurrency(ownerUuid, currency, price);

                        ItemStack remainder = boughtStack.copy();
                        // Inventory.add shrinks the stack it is given as it inserts items.
                        // Whatever it could not place is sent to the buyer's warehouse.
                        if (!player.getInventory().add(remainder) && !remainder.isEmpty()) {
                            whApi.depositItemToWarehouse(player, remainder);
                        }

                        // The owner's slot is reduced by the listed count, so selling the whole
                        // stack leaves it empty. It is then unlocked and the listing cleared,
                        // which frees the shop slot for a refill.
                        ItemStack newOwnerStack = ownerStack.copy(); newOwnerStack.shrink(cachedStack.getCount());
                        whApi.setItemInSlot(ownerUuid, tab, slotIdx, newOwnerStack); whApi.unlockSlot(ownerUuid, tab, slotIdx);

                        be.clearListing(shopSlot);

                        String itemsText = boughtStack.getHoverName().getString() + " x" + boughtStack.getCount();
                        player.sendSystemMessage(Component.translatable("telverel.msg.buy_bundle_success", itemsText, price, currency));

                        // An online owner gets a chat message. For an offline owner, the sale is
                        // stored through recordOfflineSale instead.
                        ServerPlayer ownerPlayer = player.level().getServer().getPlayerList().getPlayer(ownerUuid);
                        if (ownerPlayer != null) { ownerPlayer.sendSystemMessage(Component.translatable("telverel.msg.owner_bundle_sold", player.getScoreboardName(), itemsText, price, currency)); }
                        else { DatabaseManager.recordOfflineSale(ownerUuid, "Shop", boughtStack.getHoverName().getString(), boughtStack.getCount(), price, currency); }

                        // The bought stack serves as the refill template, and the price and
                        // currency stay the same.
                        if (be.isAutoRefill()) { attemptAutoRefill(be, shopSlot, ownerUuid, boughtStack, price, currency); }
                    } else { player.sendSystemMessage(Component.translatable("telverel.msg.payment_fail")); }
                } else {
                    // Bundle mode: the customer buys every active listing at once. Nothing is
                    // bought if no listing is active.
                    int activeCount = 0;
                    for (int i = 0; i < 64; i++) if (be.isSlotActive(i)) activeCount++;
                    if (activeCount == 0) { player.sendSystemMessage(Component.translatable("telverel.msg.no_listings")); return; }

                    // The whole bundle is charged at the price and currency that the getters
                    // return for shop slot 0.
                    long totalCost = be.getSlotPrice(0); String currency = be.getSlotCurrency(0);

                    long customerBalance = whApi.countCurrency(player.getUUID(), currency);
                    if (customerBalance < totalCost) { player.sendSystemMessage(Component.translatable("telverel.msg.insufficient_funds", totalCost, currency)); return; }

                    // Every active listing must still be in stock, or the whole purchase stops
                    // before any charge.
                    for (int i = 0; i < 64; i++) {
                        if (be.isSlotActive(i)) {
                            int tab = be.getSlotTab(i); int slotIdx = be.getSlotIndex(i);
                            ItemStack ownerStack = whApi.getItemInSlot(ownerUuid, tab, slotIdx);
                            ItemStack cachedStack = be.getSlotCachedStack(i);
                            if (ownerStack.isEmpty() || ownerStack.getCount() < cachedStack.getCount()) { player.sendSystemMessage(Component.translatable("telverel.msg.out_of_stock")); return; }
                        }
                    }

                    // Each bought stack is deposited into the buyer's warehouse, so one empty slot
                    // is needed per listing, counted across all unlocked tabs. For example, 3
                    // listings and 2 empty slots are refused.
                    int columns = ModConfig.get().columns; int rows = ModConfig.get().rows; int totalSlots = columns * rows; int unlockedTabs = DatabaseManager.getUnlockedTabs(player.getUUID()); int emptySlots = 0;
                    for (int t = 0; t < unlockedTabs; t++) {
                        NonNullList< ItemStack > items = DatabaseManager.getItems(player.getUUID(), t, totalSlots);
                        for (int s = 0; s < totalSlots; s++) { if (items.get(s).isEmpty()) emptySlots++; }
                    }
                    if (emptySlots < activeCount) { player.sendSystemMessage(Component.translatable("telverel.msg.warehouse_full_space", activeCount)); return; }

                    // The charge is taken once and paid in full to the owner before any items
                    // move.
                    if (whApi.spendCurrency(player.getUUID(), currency, totalCost)) {
                        whApi.giveCurrency(ownerUuid, currency, totalCost);

                        // Each active slot's cached stack, raw price and raw currency are saved
                        // before clearListing runs. Auto-refill later uses them to relist each
                        // shop slot exactly as it was.
                        ItemStack[] originalBought = new ItemStack[64];
                        long[] originalPrices = new long[64];
                        String[] originalCurrencies = new String[64];
                        for (int i = 0; i < 64; i++) {
                            if (be.isSlotActive(i)) {
                                originalBought[i] = be.getSlotCachedStack(i).copy();
                                originalPrices[i] = be.getRawSlotPrice(i);
                                originalCurrencies[i] = be.getRawSlotCurrency(i);
                            }
                        }

                        List< ItemStack > boughtStacks = new ArrayList< >();
                        for (int i = 0; i < 64; i++) {
                            if (be.isSlotActive(i)) {
                                int tab = be.getSlotTab(i); int slotIdx = be.getSlotIndex(i);
                                ItemStack ownerStack = whApi.getItemInSlot(ownerUuid, tab, slotIdx);
                                ItemStack cachedStack = be.getSlotCachedStack(i);
                                ItemStack boughtStack = ownerStack.copy(); boughtStack.setCount(cachedStack.getCount());
                                // Unlike browse mode, bundle items go straight to the buyer's
                                // warehouse. This is why free warehouse slots were counted above.
                                whApi.depositItemToWarehouse(player, boughtStack);
                                boughtStacks.add(boughtStack);
                                ItemStack newOwnerStack = ownerStack.copy(); newOwnerStack.shrink(cachedStack.getCount());
                                // The owner's slot is written and unlocked through DatabaseManager
                                // directly. syncOpenMenusForPlayer at the end then refreshes any
                                // open menus of the owner.
                                DatabaseManager.setItemInSlot(ownerUuid, tab, slotIdx, newOwnerStack);
                                DatabaseManager.unlockSlot(ownerUuid, tab, slotIdx);
                                be.clearListing(i);
                            }
                        }

                        // Builds a comma-separated "Name xCount" list used in both chat messages
                        // and the offline sale record.
                        StringBuilder itemsList = new StringBuilder();
                        for (int i = 0; i < boughtStacks.size(); i++) {
                            if (i > 0) itemsList.append(", ");
                            itemsList.append(boughtStacks.get(i).getHoverName().getString()).append(" x").append(boughtStacks.get(i).getCount());
                        }

                        player.sendSystemMessage(Component.translatable("telverel.msg.buy_bundle_success", itemsList.toString(), totalCost, currency));

                        ServerPlayer ownerPlayer = player.level().getServer().getPlayerList().getPlayer(ownerUuid);
                        if (ownerPlayer != null) { ownerPlayer.sendSystemMessage(Component.translatable("telverel.msg.owner_bundle_sold", player.getScoreboardName(), itemsList.toString(), totalCost, currency)); }
                        else { 
                            // The offline record stores the summed item count, with a minimum of
                            // 1.
                            int totalBundleItems = 0;
                            for (ItemStack s : boughtStacks) {
                                totalBundleItems += s.getCount();
                            }
                            DatabaseManager.recordOfflineSale(ownerUuid, "Shop Bundle", itemsList.toString(), Math.max(1, totalBundleItems), totalCost, currency); 
                        }

                        if (be.isAutoRefill()) {
                            for (int i = 0; i < 64; i++) {
                                // Only slots that were active when the snapshot was taken have
                                // non-null entries, so only those shop slots are refilled.
                                if (originalBought[i] != null && !originalBought[i].isEmpty()) {
                                    attemptAutoRefill(be, i, ownerUuid, originalBought[i], originalPrices[i], originalCurrencies[i]);
                                }
                            }
                        }
                        
                        // Pushes the owner's changed warehouse contents to any menus they have
                        // open.
                        whApi.syncOpenMenusForPlayer(ownerUuid);
                    } else { player.sendSystemMessage(Component.translatable("telverel.msg.payment_fail")); }
                }
            }
        });

        Platform.get().registerServerReceiver(ChangeMarketplaceTabPayload.TYPE, ChangeMarketplaceTabPayload.CODEC, (payload, player) -> {
            int newTab = payload.newTab();
            // Ignored unless the player has a marketplace menu open. The menu switches tab on the
            // server, and then the full snapshot is sent back.
            if (player.containerMenu instanceof MarketplaceShopMenu menu) {
                menu.changeTabOnServer(newTab);
                sendUpdateMarketplaceWarehouse(player, menu);
            }
        });
    }

    /**
     * Scans the owner's unlocked tabs in order, tab by tab and slot by slot, and takes the first
     * slot that qualifies. The slot must be non-empty and unlocked, hold the same item with the
     * same components, and hold at least the template's count. That slot is locked and listed in
     * the given shop slot at the given price and currency. If no slot matches, the shop slot stays
     * empty and no message is sent.
     */
    private static void attemptAutoRefill(MarketplaceShopBlockEntity be, int shopSlot, UUID ownerUuid, ItemStack matchStack, long price, String currency) {
        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
        int unlockedTabs = DatabaseManager.getUnlockedTabs(ownerUuid); int slotsPerTab = ModConfig.get().columns * ModConfig.get().rows;
        for (int t = 0; t < unlockedTabs; t++) {
            for (int s = 0; s < slotsPerTab; s++) {
                ItemStack candidate = whApi.getItemInSlot(ownerUuid, t, s);
                if (!candidate.isEmpty() && !whApi.isSlotLocked(ownerUuid, t, s) && BuiltInRegistries.ITEM.getKey(candidate.getItem()).equals(BuiltInRegistries.ITEM.getKey(matchStack.getItem())) && candidate.getCount() >= matchStack.getCount() && ItemStack.isSameItemSameComponents(candidate, matchStack)) {
                    // Uses the same 1-based lock reason as a manual listing. This lets the owner's
                    // warehouse view show the slot as listed.
                    DatabaseManager.lockSlot(ownerUuid, t, s, "Shop Listing " + (shopSlot + 1));
                    // The listed count matches the template, not the whole candidate stack. For
                    // example, a template of 16 against a candidate of 40 relists 16.
                    ItemStack refillStack = candidate.copy(); refillStack.setCount(matchStack.getCount());
                    be.setListing(shopSlot, true, t, s, price, currency, refillStack);
                    ServerPlayer ownerPlayer = be.getLevel().getServer().getPlayerList().getPlayer(ownerUuid);
                    if (ownerPlayer != null) { ownerPlayer.sendSystemMessage(Component.translatable("telverel.msg.autorefill_listing", refillStack.getHoverName(), refillStack.getCount(), shopSlot + 1)); }
                    return;
                }
            }
        }
    }

    /**
     * Builds the snapshot for one player's open marketplace menu. Locked slots are collected over
     * all of the menu owner's unlocked tabs and marked "Listed" whatever their lock reason. The
     * items are the first totalWarehouseSlots slots of the menu, in order.
     */
    public static void sendUpdateMarketplaceWarehouse(ServerPlayer player, MarketplaceShopMenu menu) {
        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
        Map< String, String > lockedMap = new HashMap< >();
        for (int tab = 0; tab < menu.unlockedTabs; tab++) {
            for (int slot = 0; slot < menu.totalWarehouseSlots; slot++) { if (whApi.isSlotLocked(menu.ownerUuid, tab, slot)) { lockedMap.put(tab + ":" + slot, "Listed"); } }
        }
        List< ItemStack > items = new ArrayList< >();
        for (int i = 0; i < menu.totalWarehouseSlots; i++) items.add(menu.slots.get(i).getItem());
        // Sends the menu's active tab, unlocked tab count and tab names along with the locked map
        // and items. The codec needs tabNames to hold 64 entries.
        Platform.get().sendToPlayer(player, new UpdateMarketplaceWarehousePayload(menu.activeTab, menu.unlockedTabs, menu.tabNames, lockedMap, items));
    }
}
