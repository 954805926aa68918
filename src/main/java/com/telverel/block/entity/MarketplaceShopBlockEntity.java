/*
 * Holds one shop's state: owner, name, two mode flags, and 64 listing slots kept as parallel
 * arrays (active flag, warehouse tab and slot, price, currency, cached item copy), plus a
 * shop-wide price and currency. The listing and mode setters change the arrays, mark the entity
 * dirty and push a block update, so clients receive the full saved data through getUpdateTag. When
 * removed on the server, it unlocks each active listing's warehouse slot for the owner,
 * deregisters the shop from the database and messages the owner if they are online. It is also the
 * menu provider, writing the position and layout config into the opening buffer.
 */
package com.telverel.block.entity;

import com.telverel.db.MarketplaceDBManager;
import com.telverel.inventory.MarketplaceShopMenu;
import com.telverel.registry.MarketplaceRegistry;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.platform.PlatformHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class MarketplaceShopBlockEntity extends BlockEntity implements PlatformHelper.MenuProvider {
    /**
     * Null until set. A null owner skips warehouse unlocking and OwnerUUID saving, and it makes
     * the block's owner check fail for every player, so only admins can mine the shop.
     */
    private UUID ownerUuid;
    private String ownerName = "";
    private String shopName = "";
    private boolean autoRefill = false;
    /**
     * When true, each slot has its own price and currency. When false, every slot reports the
     * total of all active slots and the first active currency.
     */
    private boolean browseMode = false;
    
    /**
     * These parallel arrays are indexed by listing slot 0 to 63; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private final boolean[] active = new boolean[64];
    private final int[] tabIndex = new int[64];
    private final int[] slotIndex = new int[64];
    /**
     * Saved as Price and Currency; currencyGroup is the last-resort currency in getSlotCurrency.
     */
    private long price = 0;
    private String currencyGroup = "emerald";
    private final long[] prices = new long[64];
    private final String[] currencies = new String[64];
    private final ItemStack[] cachedStack = new ItemStack[64];

    public MarketplaceShopBlockEntity(BlockPos pos, BlockState state) { 
        super(MarketplaceRegistry.SHOP_BLOCK_ENTITY.get(), pos, state); 
        // Every slot starts empty with "emerald" currency, so no array entry is null.
        for (int i = 0; i < 64; i++) { this.cachedStack[i] = ItemStack.EMPTY; this.currencies[i] = "emerald"; }
    }

    public UUID getOwnerUuid() { return ownerUuid; }
    public void setOwnerUuid(UUID ownerUuid) { this.ownerUuid = ownerUuid; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public String getShopName() { return shopName; }
    public void setShopName(String shopName) { this.shopName = shopName; }
    public boolean isAutoRefill() { return autoRefill; }
    public void setAutoRefill(boolean autoRefill) { this.autoRefill = autoRefill; setChanged(); syncToClients(); }
    public boolean isBrowseMode() { return browseMode; }
    public void setBrowseMode(boolean browseMode) { this.browseMode = browseMode; setChanged(); syncToClients(); }

    public boolean isSlotActive(int slot) { return active[slot]; }
    public int getSlotTab(int slot) { return tabIndex[slot]; }
    public int getSlotIndex(int slot) { return slotIndex[slot]; }
    /**
     * Example outside browse mode: active slots 0 and 3 priced 5 and 7 give 12 for any slot
     * argument, even an inactive one.
     */
    public long getSlotPrice(int slot) { 
        if (browseMode) return prices[slot];
        // Outside browse mode the price is the sum over all active listings
        long sum = 0;
        for (int i=0; i<64; i++) if (active[i]) sum += prices[i];
        return sum;
    }
    /**
     * Outside browse mode, the first active slot in index order with a non-empty currency wins; if
     * there is none, the shop-wide currency or "emerald" is used.
     */
    public String getSlotCurrency(int slot) { 
        if (browseMode) return currencies[slot];
        for (int i=0; i<64; i++) if (active[i] && currencies[i] != null && !currencies[i].isEmpty()) return currencies[i];
        return currencyGroup != null ? currencyGroup : "emerald";
    }
    /**
     * The raw getters bypass the browse-mode logic and read the slot itself.
     */
    public long getRawSlotPrice(int slot) { return prices[slot]; }
    public String getRawSlotCurrency(int slot) { return currencies[slot]; }
    public ItemStack getSlotCachedStack(int slot) { return cachedStack[slot]; }

    public void setListing(int slot, boolean active, int tab, int slotIdx, long price, String currency, ItemStack stack) {
        this.active[slot] = active;
        this.tabIndex[slot] = tab;
        this.slotIndex[slot] = slotIdx;
        this.prices[slot] = price;
        this.currencies[slot] = currency;
        
        // Outside browse mode, each call overwrites the shop-wide price and currency with this
        // slot's values.
        if (!browseMode) {
            this.price = price;
            this.currencyGroup = currency;
        }

        // Copied so that later changes to the caller's stack leave the cached display item alone.
        this.cachedStack[slot] = stack.copy(); 
        setChanged(); 
        syncToClients(); 
    }

    public void clearListing(int slot) {
        this.active[slot] = false;
        this.tabIndex[slot] = 0;
        this.slotIndex[slot] = 0;
        this.prices[slot] = 0;
        this.currencies[slot] = "emerald";
        this.cachedStack[slot] = ItemStack.EMPTY;

        // The shop-wide price resets to 0 only when the last active listing is cleared with browse
        // mode off; currencyGroup is kept.
        boolean anyActive = false;
        for (int i=0; i<64; i++) if(this.active[i]) { anyActive = true; break; }
        if (!anyActive && !browseMode) { this.price = 0; }

        setChanged(); 
        syncToClients();
    }

    private void syncToClients() {
        // Server only; flag 3 makes the server send the update packet built by getUpdatePacket.
        if (this.level != null && !this.level.isClientSide()) {
            this.level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Unlocking runs before deregistering and before super, while the owner and slot arrays
        // still hold the listings; without a warehouse API the unlock is skipped.
        if (level != null && !level.isClientSide()) {
            if (ownerUuid != null) {
                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                if (whApi != null) {
                    for (int i = 0; i < 64; i++) {
                        if (isSlotActive(i)) whApi.unlockSlot(ownerUuid, getSlotTab(i), getSlotIndex(i));
                    }
                }
            }
            
            // Deregistration runs whether or not there is an owner.
            MarketplaceDBManager.deregisterShop(level.dimension().identifier().toString(), pos.getX(), pos.getY(), pos.getZ());
            
            // Notify the owner if online
            if (ownerUuid != null && level.getServer() != null) {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerUuid);
                if (owner != null) {
                    // The message carries the shop name and short position, for example "10, 64,
                    // -5".
                    owner.sendSystemMessage(Component.translatable("telverel.message.shop_broken", getShopName(), pos.toShortString()));
                }
            }
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return this.saveCustomOnly(registries); }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Every key has a default, so data missing fields loads as an ownerless, unnamed shop with
        // "emerald" currency and a price of 0.
        this.ownerUuid = input.read("OwnerUUID", UUIDUtil.CODEC).orElse(null);
        this.ownerName = input.getStringOr("OwnerName", "");
        this.shopName = input.getStringOr("ShopName", "");
        this.autoRefill = input.getBooleanOr("AutoRefill", false);
        this.browseMode = input.getBooleanOr("BrowseMode", false);
        this.price = input.getLongOr("Price", 0);
        this.currencyGroup = input.getStringOr("Currency", "emerald");
        // Empty currency strings are normalised to "emerald", matching the constructor default.
        if (currencyGroup.isEmpty()) currencyGroup = "emerald";

        for (int i = 0; i < 64; i++) {
            // A missing Slot_i child yields an empty input, so each of its fields takes its
            // default.
            ValueInput slotIn = input.childOrEmpty("Slot_" + i);
            this.active[i] = slotIn.getBooleanOr("Active", false);
            this.tabIndex[i] = slotIn.getIntOr("Tab", 0);
            this.slotIndex[i] = slotIn.getIntOr("Slot", 0);
            this.prices[i] = slotIn.getLongOr("Price", 0);
            this.currencies[i] = slotIn.getStringOr("Currency", "emerald");
            if (currencies[i].isEmpty()) currencies[i] = "emerald";
            // A slot saved without Item reads back as EMPTY, matching the save side that omits
            // empty stacks.
            this.cachedStack[i] = slotIn.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // OwnerUUID is omitted when null, and loading then restores null.
        if (ownerUuid != null) output.store("OwnerUUID", UUIDUtil.CODEC, ownerUuid);
        output.putString("OwnerName", ownerName != null ? ownerName : "");
        output.putString("ShopName", shopName != null ? shopName : "");
        output.putBoolean("AutoRefill", autoRefill);
        output.putBoolean("BrowseMode", browseMode);
        output.putLong("Price", price);
        output.putString("Currency", currencyGroup != null ? currencyGroup : "emerald");

        for (int i = 0; i < 64; i++) {
            // Each slot is stored as its own child, named Slot_0 to Slot_63.
            ValueOutput slotOut = output.child("Slot_" + i);
            slotOut.putBoolean("Active", active[i]);
            slotOut.putInt("Tab", tabIndex[i]);
            slotOut.putInt("Slot", slotIndex[i]);
            slotOut.putLong("Price", prices[i]);
            slotOut.putString("Currency", currencies[i] != null ? currencies[i] : "emerald");
            // Empty stacks are not written and come back as EMPTY on load.
            if (!cachedStack[i].isEmpty()) {
                slotOut.store("Item", ItemStack.CODEC, cachedStack[i]);
            }
        }
    }

    @Override public MenuType<?> getMenuType() { return MarketplaceRegistry.SHOP_MENU.get(); }
    /**
     * Buffer order is position, then columns, rows and the per-shop listing limit from the config;
     * whatever reads it must use the same order.
     */
    @Override public void writeBuffer(RegistryFriendlyByteBuf buf) { 
        buf.writeBlockPos(worldPosition);
        ModConfig config = ModConfig.get();
        buf.writeInt(config.columns);
        buf.writeInt(config.rows);
        buf.writeInt(config.maxMarketplaceListingsPerShop);
    }
    
    /**
     * An empty shop name falls back to the translated block name.
     */
    @Override public Component getDisplayName() { return shopName.isEmpty() ? Component.translatable("block.telverel.shop") : Component.literal(shopName); }
    /**
     * The menu receives this block's position rather than this object.
     */
    @Override public AbstractContainerMenu createMenu(int syncId, Inventory inventory) { return new MarketplaceShopMenu(syncId, inventory, this.worldPosition); }
}
