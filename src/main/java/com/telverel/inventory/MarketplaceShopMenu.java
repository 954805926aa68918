/*
 * Container for a marketplace shop block, built on both server and client: the shop's owner sees a
 * paged warehouse grid above their inventory, while anyone else gets only their own inventory
 * slots. On the server the owner's current page is loaded from the database when the menu opens,
 * and written back on each container change, before a tab switch and on close. Each
 * broadcastChanges pushes tab state and currency balances to the owner's client only when they
 * differ from what was last sent. Locked cells, looked up by owner, active tab and slot index,
 * refuse clicks, placing and taking.
 */
package com.telverel.inventory;

import com.telverel.block.entity.MarketplaceShopBlockEntity;
import com.telverel.registry.MarketplaceRegistry;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.rpgwarehouse.storage.network.ModPackets;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class MarketplaceShopMenu extends AbstractContainerMenu {

    public final Inventory playerInventory;
    public final net.minecraft.core.BlockPos shopPos;
    public java.util.UUID ownerUuid;
    public String ownerName = "";
    public String shopName = "";
    /**
     * Fixed at construction by comparing the opening player's UUID with the shop owner; it decides
     * the slot layout and whether any database access happens.
     */
    public final boolean isOwner;
    
    public final int columns;
    public final int rows;
    /**
     * Columns times rows, e.g. 9 x 6 gives 54; warehouse slots take menu indices 0 to this minus
     * one, with player slots after them.
     */
    public final int totalWarehouseSlots;
    
    public final int maxMarketplaceListingsPerShop;

    public final SimpleContainer warehouseContainer;

    /**
     * Client-side list sized to the warehouse grid, with every entry starting empty.
     */
    public final net.minecraft.core.NonNullList<ItemStack> clientWarehouseItems;

    /**
     * Page currently held in warehouseContainer; valid values run from 0 to unlockedTabs minus
     * one.
     */
    public int activeTab = 0;
    public int unlockedTabs = 1;
    /**
     * One display name per possible page; in the server's owner menu, unnamed pages fall back to
     * "Tab 1", "Tab 2" and so on.
     */
    public final String[] tabNames = new String[64];
    public final Map<String, String> clientLockedSlots = new HashMap<>();
    
    public MarketplaceShopBlockEntity shopBlockEntity;

    /**
     * Client-side path: arguments are evaluated left to right, so the buffer must hold the
     * position, then columns, rows and listing limit, in that order.
     */
    public MarketplaceShopMenu(int containerId, Inventory playerInv, net.minecraft.network.FriendlyByteBuf buf) {
        this(containerId, playerInv, buf.readBlockPos(), buf.readInt(), buf.readInt(), buf.readInt());
    }

    /**
     * Server-side path: grid size and listing limit come from the current config.
     */
    public MarketplaceShopMenu(int containerId, Inventory playerInv, net.minecraft.core.BlockPos shopPos) {
        this(containerId, playerInv, shopPos, 
            ModConfig.get().columns, 
            ModConfig.get().rows,
            ModConfig.get().maxMarketplaceListingsPerShop
        );
    }

    public MarketplaceShopMenu(int containerId, Inventory playerInv, net.minecraft.core.BlockPos shopPos, int columns, int rows, int maxMarketplaceListingsPerShop) {
        super(MarketplaceRegistry.SHOP_MENU.get(), containerId);
        this.playerInventory = playerInv;
        this.shopPos = shopPos;
        this.columns = columns;
        this.rows = rows;
        this.maxMarketplaceListingsPerShop = maxMarketplaceListingsPerShop;
        this.totalWarehouseSlots = this.columns * this.rows;

        net.minecraft.world.level.Level level = playerInv.player.level();
        // A missing or different block entity leaves shop and owner names empty and makes the
        // opening player the owner, so isOwner is then true.
        if (level.getBlockEntity(shopPos) instanceof MarketplaceShopBlockEntity be) {
            this.shopBlockEntity = be;
            this.ownerUuid = be.getOwnerUuid();
            this.ownerName = be.getOwnerName();
            this.shopName = be.getShopName();
        } else {
            this.ownerUuid = playerInv.player.getUUID();
        }

        this.isOwner = playerInv.player.getUUID().equals(this.ownerUuid);

        this.warehouseContainer = new SimpleContainer(totalWarehouseSlots) {
            @Override
            public void setChanged() {
                super.setChanged();
                // Persist every change of the owner's warehouse page on the server
                if (!playerInv.player.level().isClientSide() && isOwner) {
                    saveActiveTabToDatabase();
                }
            }
        };

        this.clientWarehouseItems = net.minecraft.core.NonNullList.withSize(totalWarehouseSlots, ItemStack.EMPTY);

        // Server only: sync config and the player's theme to the client, then, for the owner, read
        // the unlocked tab count, all 64 tab names and page 0's items.
        if (!playerInv.player.level().isClientSide()) {
            ModPackets.sendConfigSync((net.minecraft.server.level.ServerPlayer)playerInv.player);
            String playerTheme = com.rpgwarehouse.storage.db.DatabaseManager.getPlayerTheme(playerInv.player.getUUID());
            ModPackets.sendSyncTheme((net.minecraft.server.level.ServerPlayer)playerInv.player, playerTheme);

            if (isOwner) {
                this.unlockedTabs = DatabaseManager.getUnlockedTabs(this.ownerUuid);
                for (int i = 0; i < 64; i++) {
                    String name = DatabaseManager.getTabName(this.ownerUuid, i);
                    this.tabNames[i] = (name != null) ? name : "Tab " + (i + 1);
                }

                net.minecraft.core.NonNullList<ItemStack> items = DatabaseManager.getItems(this.ownerUuid, this.activeTab, this.totalWarehouseSlots);
                for (int i = 0; i < totalWarehouseSlots; i++) {
                    this.warehouseContainer.setItem(i, items.get(i));
                }
            }
        }

        // Runs last because the slot layout depends on isOwner and the grid size.
        setupSlots();
    }

    /**
     * Owner layout, e.g. 9 x 6: the cell at column c, row r maps to container index c + r*9 at x =
     * 8 + 18c, y = 18 + 18r; player rows start at y = 18 + 108 + 14 = 140 and the hotbar sits at
     * 198. Main rows use inventory indices 9 to 35, the hotbar 0 to 8.
     */
    private void setupSlots() {
        if (isOwner) {
            for (int r = 0; r < this.rows; r++) {
                for (int c = 0; c < this.columns; c++) {
                    this.addSlot(new MarketplaceWarehouseSlot(this, this.warehouseContainer, c + r * columns, 8 + c * 18, 18 + r * 18));
                }
            }

            int playerInvY = 18 + this.rows * 18 + 14;

            for (int r = 0; r < 3; ++r) {
                for (int c = 0; c < 9; ++c) {
                    this.addSlot(new Slot(playerInventory, c + r * 9 + 9, 8 + c * 18, playerInvY + r * 18));
                }
            }
            for (int c = 0; c < 9; ++c) {
                this.addSlot(new Slot(playerInventory, c, 8 + c * 18, playerInvY + 58));
            }
        } else {
            // Non-owners get only their inventory, so menu indices 0 to 26 are main rows and 27 to
            // 35 the hotbar, which quickMoveStack relies on.
            int startY = 130;
            for (int r = 0; r < 3; ++r) {
                for (int c = 0; c < 9; ++c) {
                    this.addSlot(new Slot(playerInventory, c + r * 9 + 9, 39 + c * 18, startY + r * 18));
                }
            }
            for (int c = 0; c < 9; ++c) {
                this.addSlot(new Slot(playerInventory, c, 39 + c * 18, startY + 58));
            }
        }
    }

    @Override
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        // The menu stays open only while the block at shopPos is still a shop block.
        return player.level().getBlockState(this.shopPos).is(MarketplaceRegistry.SHOP_BLOCK.get());
    }

    /**
     * Last values sent to the client; firstSync and the -1 start values force a send on the first
     * broadcast.
     */
    private boolean firstSync = true;
    private int lastSyncedUnlockedTabs = -1;
    private int lastSyncedActiveTab = -1;
    private final String[] lastSyncedTabNames = new String[64];
    /**
     * The -1 start forces a balance packet on the first broadcast unless the computed hash is
     * itself -1.
     */
    private long lastBalancesHash = -1;

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();

        if (this.playerInventory.player instanceof net.minecraft.server.level.ServerPlayer sp && isOwner) {
            // The first call, a tab count change or a page change triggers a send; otherwise tab
            // names are compared one by one.
            boolean needsSync = firstSync || lastSyncedUnlockedTabs != unlockedTabs || lastSyncedActiveTab != activeTab;
            
            if (!needsSync) {
                for (int i = 0; i < 64; i++) {
                    if (!Objects.equals(lastSyncedTabNames[i], tabNames[i])) {
                        needsSync = true;
                        break;
                    }
                }
            }
            
            if (needsSync) {
                com.telverel.network.MarketplacePackets.sendUpdateMarketplaceWarehouse(sp, this);
                firstSync = false;
                lastSyncedUnlockedTabs = unlockedTabs;
                lastSyncedActiveTab = activeTab;
                // Copies the names so later edits to tabNames are detected against this snapshot.
                System.arraycopy(tabNames, 0, lastSyncedTabNames, 0, 64);
            }
            
            // Balances are recomputed on every broadcast but sent only when the combined hash
            // changes.
            long currentHash = calculateBalancesHash(sp);
            if (currentHash != lastBalancesHash) {
                ModPackets.sendCurrencyBalances(sp);
                lastBalancesHash = currentHash;
            }
        }
    }

    // Combines warehouse and inventory currency totals of every group, to detect balance changes
    private long calculateBalancesHash(net.minecraft.server.level.ServerPlayer player) {
        // E.g. two groups totalling 5 and 7 give (0*31 + 5)*31 + 7 = 162; the result depends on
        // the key order of currencyGroups.
        long hash = 0;
        for (String group : ModConfig.get().currencyGroups.keySet()) {
            long wh = com.rpgwarehouse.storage.RPGWarehouseMod.getAPI().countCurrency(player.getUUID(), group);
            long inv = 0;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (!stack.isEmpty()) {
                    String itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                    // Only the first denomination whose item id matches is counted, worth stack
                    // count times its value.
                    for (ModConfig.CurrencyDenomination denom : ModConfig.get().currencyGroups.get(group).denominations) {
                        if (denom.item.equals(itemId)) {
                            inv += stack.getCount() * denom.value;
                            break;
                        }
                    }
                }
            }
            long total = wh + inv;
            hash = hash * 31 + total;
        }
        return hash;
    }
    
    @Override
    public void clicked(int slotId, int button, net.minecraft.world.inventory.ContainerInput clickType, net.minecraft.world.entity.player.Player player) {
        // Warehouse slots are added first, so ids 0 to totalWarehouseSlots - 1 are warehouse cells
        // and the id doubles as the lock key; negative ids from clicks outside any slot pass
        // through.
        if (isOwner && slotId >= 0 && slotId < totalWarehouseSlots) {
            // A locked cell swallows every click type on the active page before any vanilla
            // handling.
            if (com.rpgwarehouse.storage.db.DatabaseManager.isSlotLocked(ownerUuid, activeTab, slotId)) {
                return;
            }
        }
        super.clicked(slotId, button, clickType, player);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int slotIndex) {
        // Returns a copy of the moved stack, or EMPTY to stop repeated shift-click transfer.
        ItemStack itemstack = ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);
        if (slot != null && slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            itemstack = slotStack.copy();

            if (isOwner) {
                if (slotIndex < totalWarehouseSlots) {
                    // Warehouse to player slots, filling from the hotbar end first.
                    if (!this.moveItemStackTo(slotStack, totalWarehouseSlots, totalWarehouseSlots + 36, true)) {
                        return ItemStack.EMPTY;
                    }
                } else if (slotIndex >= totalWarehouseSlots && slotIndex < totalWarehouseSlots + 36) {
                    // Player slots into the warehouse from its first cell; locked cells refuse
                    // through mayPlace.
                    if (!this.moveItemStackTo(slotStack, 0, totalWarehouseSlots, false)) {
                        return ItemStack.EMPTY;
                    }
                }
            } else {
                // Non-owner: main rows move to the hotbar, and the hotbar moves to main rows.
                if (slotIndex < 27) {
                    if (!this.moveItemStackTo(slotStack, 27, 36, true)) return ItemStack.EMPTY;
                } else {
                    if (!this.moveItemStackTo(slotStack, 0, 27, false)) return ItemStack.EMPTY;
                }
            }

            if (slotStack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            // Nothing moved, so report no change.
            if (slotStack.getCount() == itemstack.getCount()) {
                return ItemStack.EMPTY;
            }
            slot.onTake(player, slotStack);
        }
        return itemstack;
    }

    /**
     * Writes the current page's stacks, in slot order, under owner and activeTab; does nothing on
     * the client.
     */
    public void saveActiveTabToDatabase() {
        if (playerInventory.player.level().isClientSide()) return;
        java.util.List<ItemStack> items = new java.util.ArrayList<>();
        for (int i = 0; i < totalWarehouseSlots; i++) {
            items.add(warehouseContainer.getItem(i));
        }
        DatabaseManager.saveItems(this.ownerUuid, this.activeTab, items);
    }

    @Override
    public void removed(net.minecraft.world.entity.player.Player player) {
        super.removed(player);
        // Closing saves the page one last time so edits made since the last save are kept.
        if (!player.level().isClientSide() && isOwner) {
            saveActiveTabToDatabase();
        }
    }

    /**
     * Ignored on the client, for non-owners, and for tabs outside 0 to unlockedTabs - 1.
     */
    public void changeTabOnServer(int newTab) {
        if (playerInventory.player.level().isClientSide()) return;
        if (!isOwner || newTab < 0 || newTab >= unlockedTabs) return;

        // Must save before activeTab changes, or the old page's items would be stored under the
        // new tab.
        saveActiveTabToDatabase();
        activeTab = newTab;

        net.minecraft.core.NonNullList<ItemStack> items = DatabaseManager.getItems(this.ownerUuid, this.activeTab, this.totalWarehouseSlots);
        // Each setItem also fires the container's setChanged save, now under the new tab.
        for (int i = 0; i < totalWarehouseSlots; i++) {
            warehouseContainer.setItem(i, items.get(i));
        }
    }
    
    /**
     * Warehouse cell that refuses placing and taking while its index is locked for the owner's
     * active page; with no owner UUID it behaves as a plain slot.
     */
    public static class MarketplaceWarehouseSlot extends Slot {
        private final MarketplaceShopMenu menu;
        private final int slotIndex;
        
        public MarketplaceWarehouseSlot(MarketplaceShopMenu menu, net.minecraft.world.Container container, int index, int x, int y) {
            super(container, index, x, y);
            this.menu = menu;
            this.slotIndex = index;
        }
        
        @Override
        public boolean mayPlace(@org.jetbrains.annotations.NotNull ItemStack stack) {
            if (menu.ownerUuid != null && com.rpgwarehouse.storage.db.DatabaseManager.isSlotLocked(menu.ownerUuid, menu.activeTab, slotIndex)) {
                return false;
            }
            return super.mayPlace(stack);
        }

        @Override
        public boolean mayPickup(net.minecraft.world.entity.player.Player player) {
            if (menu.ownerUuid != null && com.rpgwarehouse.storage.db.DatabaseManager.isSlotLocked(menu.ownerUuid, menu.activeTab, slotIndex)) {
                return false;
            }
            return super.mayPickup(player);
        }
    }
    
    /**
     * Slot that never accepts items and never lets them be taken, whatever its container holds.
     */
    public static class ReadOnlySlot extends Slot {
        public ReadOnlySlot(net.minecraft.world.Container container, int index, int x, int y) {
            super(container, index, x, y);
        }
        
        @Override
        public boolean mayPlace(@org.jetbrains.annotations.NotNull ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(net.minecraft.world.entity.player.Player playerIn) {
            return false;
        }
    }
}
