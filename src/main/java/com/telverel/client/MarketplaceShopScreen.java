/*
 * Draws and drives the client screen of a marketplace shop block, in two layouts chosen by
 * menu.isOwner. Owners see a warehouse grid with tabs, the player inventory, a paged 2×2 panel of
 * listing cards and a side column of currency balances. Customers see a scrolling card grid in
 * either bundle or per-item browse mode. Clicks, keys and scrolls change local state (popup code,
 * selections, page and scroll indexes) and send requests through MarketplacePacketsClient. The
 * render, tooltip, click and scroll handlers each rebuild the same card list and geometry from the
 * block entity, so they must stay in step; listing runs popup 1 (price), popup 2 (confirm), then
 * the send, and buying runs popup 3, then the send.
 */
package com.telverel.client;

import com.telverel.block.entity.MarketplaceShopBlockEntity;
import com.telverel.inventory.MarketplaceShopMenu;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import com.rpgwarehouse.storage.client.WarehouseTheme;
import com.rpgwarehouse.storage.config.ModConfig;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps all UI state in its own fields and reads the menu and menu.shopBlockEntity each frame.
 * That block entity may be null, in which case the shop panels draw nothing and clicks on them
 * fall through to the base handler.
 */
public class MarketplaceShopScreen extends AbstractContainerScreen<MarketplaceShopMenu> {

    /**
     * Kept only to label the player inventory section in extractLabels.
     */
    private final Inventory playerInventory;

    /**
     * Holding list for the menu slots while a popup is open. extractRenderState moves every slot
     * here before the base render and moves them back right after, so it is empty between frames.
     */
    private final List<net.minecraft.world.inventory.Slot> tempSlots = new java.util.ArrayList<>();

    // Overlays
    private int activeOverlay = 0; // 0=none, 1=set price, 2=confirm listing, 3=confirm purchase
    /**
     * Index of the shop listing slot the open popup acts on, or -1 when none. cancelOverlay resets
     * it, and confirmListing and confirmPurchase do nothing while it is -1.
     */
    private int selectedShopSlot = -1;
    /**
     * Menu slot picked by right-click as the item to list, either a warehouse slot or one of the
     * 36 player inventory slots. cancelOverlay leaves it set, so the cyan highlight and the
     * selection survive a cancelled popup; only a sent listing clears it.
     */
    private Slot selectedWarehouseSlot = null;
    
    /**
     * Digit-only price field for popup 1. It is registered with addWidget, not
     * addRenderableWidget, so the base screen never draws it; renderOverlays repositions and draws
     * it each frame while popup 1 is open.
     */
    private EditBox priceInput;
    
    // Inline Auto-Refill Toggle
    private Button btnAutoRefillToggle;
    /**
     * This button and the auto-refill button above exist only for owners and stay null for
     * customers, which is why each use checks for null.
     */
    private Button btnBrowseModeToggle;
    
    // Inline Owner Pagination
    private int ownerPage = 0; // Page of 4 visible listing slots
    /**
     * These buttons step ownerPage within 0..maxPages-1. extractRenderState disables the matching
     * arrow at each end and hides both when every listing fits on one page.
     */
    private Button btnPrevPage;
    private Button btnNextPage;
    
    // Buyer Pagination and Search
    private EditBox browseSearchField;
    /**
     * mouseScrolled keeps this within 0..maxScroll, and rendering clamps it again when the
     * filtered list shrinks. It is reset to 0 whenever the search text changes.
     */
    private int browseScrollIndex = 0; // Row index offset in Browse Mode
    
    // Customer Bundle Scroll
    private int bundleScrollIndex = 0;
    
    /**
     * Index of the first warehouse tab shown in the tab strip. The right arrow only advances it
     * while offset plus maxVisibleTabs stays below menu.unlockedTabs.
     */
    private int tabScrollOffset = 0;
    /**
     * Number of 34-pixel tabs, on a 36-pixel step, that fit along the warehouse width, but never
     * fewer than 3.
     */
    private final int maxVisibleTabs;
    private final int warehouseWidth;
    /**
     * Currency code sent with a new listing. openListingSetup replaces it with the first entry of
     * getCurrencyTypes each time popup 1 opens.
     */
    private String selectedCurrency = "c";
    /**
     * Whether the currency list under popup 1's currency button is shown. While it is open it
     * captures the next click, wherever that click lands.
     */
    private boolean currencyDropdownOpen = false;

    /**
     * Sizes the screen before super stores the dimensions. An owner gets warehouseWidth plus a
     * 240-pixel shop panel, by 116 pixels plus 18 per warehouse row: 9 columns and 6 rows give
     * 16+162+240 = 418 by 224. A customer gets a fixed 240 by 216. With 9 columns, maxVisibleTabs
     * is max(3, 162/38 = 4) = 4.
     */
    public MarketplaceShopScreen(MarketplaceShopMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 
              menu.isOwner ? 16 + menu.columns * 18 + 240 : 240,
              menu.isOwner ? 116 + menu.rows * 18 : 216);
        this.playerInventory = playerInventory;
        this.warehouseWidth = 16 + menu.columns * 18;
        this.maxVisibleTabs = Math.max(3, menu.columns * 18 / 38);
    }

    @Override
    protected void init() {
        super.init();
        // The widget positions below are absolute, so they are computed from leftPos and topPos,
        // which super.init has just set for the current window size.
        int x = this.leftPos;
        int y = this.topPos;

        // Input fields
        priceInput = new EditBox(this.font, 0, 0, 80, 12, Component.translatable("telverel.gui.price_placeholder"));
        // Nine digits cap the value at 999,999,999, and charTyped lets only digits in, so
        // Long.parseLong can only fail on an empty field.
        priceInput.setMaxLength(9);
        priceInput.setBordered(true);
        priceInput.setValue("");
        priceInput.visible = false;
        this.addWidget(priceInput);
        
        // Search field placed inside the Marketplace panel
        browseSearchField = new EditBox(this.font, x + 10, y + 16, 220, 12, Component.literal("Search..."));
        browseSearchField.setMaxLength(32);
        browseSearchField.setBordered(true);
        browseSearchField.setValue("");
        browseSearchField.visible = false;
        // Added as a renderable widget so the base screen draws it, but only while
        // renderCustomerShopListings sets it visible. That needs browse mode, more than 8 active
        // listings and no open popup.
        this.addRenderableWidget(browseSearchField);

        // Inline Owner Elements
        if (this.menu.isOwner) {
            // With no block entity the labels start as off and bundle mode, and clicking either
            // toggle then does nothing.
            boolean autoRefill = this.menu.shopBlockEntity != null && this.menu.shopBlockEntity.isAutoRefill();
            String refillStatus = autoRefill ? Component.translatable("telverel.gui.on").getString() : Component.translatable("telverel.gui.off").getString();
            this.btnAutoRefillToggle = Button.builder(Component.translatable("telverel.gui.auto_refill", refillStatus), button -> toggleAutoRefill())
                    .bounds(x + warehouseWidth + 10, y + imageHeight - 56, 110, 14).build();
            this.addRenderableWidget(btnAutoRefillToggle);

            // Browse Mode Toggle
            boolean browseMode = this.menu.shopBlockEntity != null && this.menu.shopBlockEntity.isBrowseMode();
             String browseModeStr = browseMode ? Component.translatable("telverel.gui.browse_mode").getString() : Component.translatable("telverel.gui.bundle_mode").getString();
            this.btnBrowseModeToggle = Button.builder(Component.translatable("telverel.gui.selling_mode", browseModeStr), button -> toggleBrowseMode())
                    .bounds(x + warehouseWidth + 10, y + imageHeight - 38, 214, 14).build();
            this.addRenderableWidget(btnBrowseModeToggle);

            // Pagination Buttons
            this.btnPrevPage = Button.builder(Component.literal("<"), button -> {
                if (ownerPage > 0) ownerPage--;
            }).bounds(x + warehouseWidth + 130, y + imageHeight - 56, 14, 14).build();
            
            this.btnNextPage = Button.builder(Component.literal(">"), button -> {
                // Page count is ceil(limit / 4). A limit of 10 gives (9/4)+1 = 3 pages and 4 gives
                // 1. A limit of 0 gives (-1/4)+1 = 1, because integer division truncates toward
                // zero.
                int maxPages = ((this.menu.maxMarketplaceListingsPerShop - 1) / 4) + 1;
                if (ownerPage < maxPages - 1) ownerPage++;
            }).bounds(x + warehouseWidth + 210, y + imageHeight - 56, 14, 14).build();
            this.addRenderableWidget(btnPrevPage);
            this.addRenderableWidget(btnNextPage);
        }
    }

    /**
     * Sends the requested new value to the server, then at once writes it into the client's block
     * entity and relabels the button. The screen therefore shows the change without waiting for a
     * reply, and the next toggle reads this local value.
     */
    private void toggleAutoRefill() {
        if (this.menu.shopBlockEntity == null) return;
        boolean next = !this.menu.shopBlockEntity.isAutoRefill();
        MarketplacePacketsClient.sendToggleAutoRefill(this.menu.shopPos, next);
        this.menu.shopBlockEntity.setAutoRefill(next);
        String nextStatus = next ? Component.translatable("telverel.gui.on").getString() : Component.translatable("telverel.gui.off").getString();
        this.btnAutoRefillToggle.setMessage(Component.translatable("telverel.gui.auto_refill", nextStatus));
    }

    /**
     * Works like toggleAutoRefill, but for the selling-mode flag. Customers read isBrowseMode to
     * choose between bundle cards and per-item cards with their own prices.
     */
    private void toggleBrowseMode() {
        if (this.menu.shopBlockEntity == null) return;
        boolean next = !this.menu.shopBlockEntity.isBrowseMode();
        MarketplacePacketsClient.sendToggleBrowseMode(this.menu.shopPos, next);
        this.menu.shopBlockEntity.setBrowseMode(next);
        String nextStr = next ? Component.translatable("telverel.gui.browse_mode").getString() : Component.translatable("telverel.gui.bundle_mode").getString();
        this.btnBrowseModeToggle.setMessage(Component.translatable("telverel.gui.selling_mode", nextStr));
    }

    /**
     * Entered from an empty listing card's List button. It needs a right-clicked, non-empty slot
     * first; otherwise it only sends a chat message. It opens popup 1 with a cleared price and the
     * first currency from getCurrencyTypes, which always returns at least one entry.
     */
    private void openListingSetup(int shopSlot) {
        if (selectedWarehouseSlot == null || selectedWarehouseSlot.getItem().isEmpty()) {
            Minecraft.getInstance().player.sendSystemMessage(Component.translatable("telverel.message.select_item_first"));
            return;
        }
        this.selectedShopSlot = shopSlot;
        this.activeOverlay = 1;
        this.priceInput.setValue("");
        this.priceInput.visible = true;
        List<String> list = getCurrencyTypes();
        this.selectedCurrency = list.get(0);
        this.currencyDropdownOpen = false;
    }

    /**
     * Moves from popup 1 to popup 2 only if the price parses and is positive. Otherwise the click
     * is swallowed and popup 1 stays open with its text; "0" or an empty field both end this way.
     */
    private void openConfirmListing() {
        long price;
        try {
            price = Long.parseLong(priceInput.getValue());
        } catch (NumberFormatException e) {
            return;
        }
        if (price <= 0) return;

        // The field is hidden but keeps its value, because popup 2 and confirmListing read the
        // price from it again.
        this.priceInput.visible = false;
        this.activeOverlay = 2;
    }

    /**
     * Opens popup 3 only for an active listing slot. In bundle mode callers pass any active slot,
     * and the popup then shows the bundle details rather than that slot's.
     */
    private void openConfirmPurchase(int shopSlot) {
        if (this.menu.shopBlockEntity == null || !this.menu.shopBlockEntity.isSlotActive(shopSlot)) return;
        this.selectedShopSlot = shopSlot;
        this.activeOverlay = 3;
    }

    /**
     * Reached only from popup 2, which openConfirmListing opens after the same text parsed as a
     * positive long, so the parse succeeds in that flow. A menu index at or past
     * totalWarehouseSlots means the chosen slot is in the player inventory. getContainerSlot gives
     * the index within its own container, and the active tab tells the server which warehouse page
     * a warehouse index refers to.
     */
    private void confirmListing() {
        if (selectedShopSlot == -1 || selectedWarehouseSlot == null) return;
        long price = Long.parseLong(priceInput.getValue());
        boolean isFromInventory = selectedWarehouseSlot.index >= this.menu.totalWarehouseSlots;
        MarketplacePacketsClient.sendSetShopListing(this.menu.shopPos, selectedShopSlot, this.menu.activeTab, selectedWarehouseSlot.getContainerSlot(), price, selectedCurrency, isFromInventory);
        this.cancelOverlay();
        // Clearing the selection means the next listing needs a fresh right-click on a source
        // slot.
        this.selectedWarehouseSlot = null;
    }

    /**
     * Sends only the shop position and the chosen slot; no price or balance check is made on this
     * side.
     */
    private void confirmPurchase() {
        if (selectedShopSlot == -1) return;
        MarketplacePacketsClient.sendCustomerBuy(this.menu.shopPos, selectedShopSlot);
        this.cancelOverlay();
    }

    /**
     * Shared exit for every popup: the Cancel buttons, Escape, and after a send. It keeps
     * priceInput's text and selectedWarehouseSlot; openListingSetup overwrites the text and checks
     * the slot the next time.
     */
    private void cancelOverlay() {
        this.activeOverlay = 0;
        this.selectedShopSlot = -1;
        this.priceInput.visible = false;
        this.currencyDropdownOpen = false;
    }

    /**
     * Builds the currency choices in three steps. It takes the keys of the player's cached
     * balances, or else the configured currency group names, or else the single code "c". The
     * result is never empty, so list.get(0) in openListingSetup cannot fail. Its order follows the
     * maps' iteration order, and a new list is built on each call.
     */
    private List<String> getCurrencyTypes() {
        List<String> list = new java.util.ArrayList<>(ClientCurrencyCache.getBalances().keySet());
        if (list.isEmpty()) {
            list.addAll(ModConfig.get().currencyGroups.keySet());
        }
        if (list.isEmpty()) {
            list.add("c");
        }
        return list;
    }

    /**
     * Only sends the request; the card keeps drawing from the client block entity, which this
     * method does not change.
     */
    private void removeListing(int shopSlot) {
        MarketplacePacketsClient.sendRemoveShopListing(this.menu.shopPos, shopSlot);
    }

    /**
     * Per-frame draw. The base screen (background, slots, widgets) is drawn first, then the
     * selected-slot highlight, then the widget visibility updates, and last any popup on top.
     * Because super has already drawn the widgets, a visibility set here shows from the next
     * frame.
     */
    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Hide the menu slots from the base render while an overlay is active.
        if (activeOverlay != 0) {
            // Emptying menu.slots for the base pass means no slot items or hover highlight are
            // drawn beneath the popup. The list is refilled straight after, before anything else
            // reads it.
            tempSlots.addAll(this.menu.slots);
            this.menu.slots.clear();
        }

        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        // Restore slots after the base render.
        if (activeOverlay != 0) {
            this.menu.slots.addAll(tempSlots);
            tempSlots.clear();
        }

        // Highlight the selected warehouse slot for confirmation
        if (this.menu.isOwner && selectedWarehouseSlot != null) {
            // Slot x and y are relative to the panel, so leftPos and topPos are added. The 16×16
            // fill covers the item inside the 18-pixel frame drawn in extractBackground.
            int sx = this.leftPos + selectedWarehouseSlot.x;
            int sy = this.topPos + selectedWarehouseSlot.y;
            guiGraphics.fill(sx, sy, sx + 16, sy + 16, 0x4000FFFF); // Translucent cyan
        }

        // Widget visibility
        if (this.menu.isOwner && btnAutoRefillToggle != null) {
            btnAutoRefillToggle.visible = activeOverlay == 0;
        }
        if (this.menu.isOwner && btnBrowseModeToggle != null) {
            btnBrowseModeToggle.visible = activeOverlay == 0;
        }
        if (this.menu.isOwner && btnPrevPage != null && btnNextPage != null) {
            // Uses the same page count as the next button. With one page both arrows are hidden,
            // and at each end the matching arrow is drawn disabled.
            int maxPages = ((this.menu.maxMarketplaceListingsPerShop - 1) / 4) + 1;
            btnPrevPage.visible = activeOverlay == 0 && maxPages > 1;
            btnPrevPage.active = ownerPage > 0;
            btnNextPage.visible = activeOverlay == 0 && maxPages > 1;
            btnNextPage.active = ownerPage < maxPages - 1;
        }

        if (activeOverlay != 0) {
            renderOverlays(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * The owner layout draws, in order: warehouse panel and slot frames, shop panel, tab strip,
     * lock marks over listed warehouse slots, listing cards and the currency column. Later fills
     * cover earlier ones, so the lock marks must follow the slot frames. The customer layout draws
     * one panel, frames for every menu slot and the card grid.
     */
    @Override
    public void extractBackground(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);

        int x = this.leftPos;
        int y = this.topPos;

        if (this.menu.isOwner) {
            // Draw Warehouse backdrop
            drawMinecraftPanel(guiGraphics, x, y, warehouseWidth, imageHeight);
            for (Slot slot : this.menu.slots) {
                // Frames only the warehouse slots and the 36 player inventory slots that follow
                // them in the menu. Any later slot index gets no frame.
                if (slot.index < this.menu.totalWarehouseSlots + 36) {
                    drawMinecraftSlot(guiGraphics, x + slot.x - 1, y + slot.y - 1);
                }
            }

            // Shop panel and tabs
            drawMinecraftPanel(guiGraphics, x + warehouseWidth, y, 240, imageHeight);
            renderLeftWarehouseTabs(guiGraphics);

            // Locked slots indicators
            for (Slot slot : this.menu.slots) {
                if (slot.index < this.menu.totalWarehouseSlots) {
                    // Lock keys take the form "tab:index", so the same menu index is locked
                    // separately on each warehouse tab. extractTooltip and the right-click handler
                    // build the key the same way.
                    String key = this.menu.activeTab + ":" + slot.index;
                    if (this.menu.clientLockedSlots.containsKey(key)) {
                        int sx = x + slot.x;
                        int sy = y + slot.y;
                        guiGraphics.fill(sx, sy, sx + 16, sy + 16, 0x90000000);
                        guiGraphics.text(this.font, "🔒", sx + 4, sy + 4, 0xFFFFFFFF, true);
                    }
                }
            }

            // Inline Owner Panel rendering
            renderOwnerShopListings(guiGraphics, mouseX, mouseY);
            
            // Draw the Side Currency Tab with Dynamic Currency Groups
            renderSideCurrencyTab(guiGraphics, mouseX, mouseY);

        } else {
            // Draw Customer Backdrop
            drawMinecraftPanel(guiGraphics, x, y, imageWidth, imageHeight);
            for (Slot slot : this.menu.slots) {
                drawMinecraftSlot(guiGraphics, x + slot.x - 1, y + slot.y - 1);
            }
            renderCustomerShopListings(guiGraphics, mouseX, mouseY);
        }
    }

    /**
     * Draws a row of tabs 14 pixels above the panel: a left arrow, up to maxVisibleTabs tabs
     * starting at tabScrollOffset, and a right arrow 18 pixels from the warehouse's right edge.
     * Tabs are 34 pixels wide on a 36-pixel step from leftPos+20. An arrow looks disabled when it
     * cannot scroll. mouseClicked uses these same positions for hit testing.
     */
    private void renderLeftWarehouseTabs(GuiGraphicsExtractor guiGraphics) {
        int tabStartX = leftPos + 20;
        int tabY = topPos - 14;

        // Left Scroll (<)
        boolean canScrollLeft = tabScrollOffset > 0;
        drawMinecraftButton(guiGraphics, leftPos + 6, tabY, 12, 12, canScrollLeft);
        guiGraphics.centeredText(this.font, "<", leftPos + 12, tabY + 2, canScrollLeft ? 0xFFFFFF : 0x7A7A7A);

        // Active tabs
        int visibleCount = Math.min(this.menu.unlockedTabs - tabScrollOffset, maxVisibleTabs);
        for (int i = 0; i < visibleCount; i++) {
            int tIndex = tabScrollOffset + i;
            int tx = tabStartX + i * 36;
            boolean active = (tIndex == this.menu.activeTab);

            drawMinecraftTab(guiGraphics, tx, tabY, 34, 14, active);

            String name = this.menu.tabNames[tIndex];
            // A tab without a stored name gets a default label with its 1-based number.
            if (name == null) name = Component.translatable("rpgwarehouse.gui.tab_default", tIndex + 1).getString();
            // Names longer than five characters keep four plus "..", so "Storage" becomes
            // "Stor..".
            if (name.length() > 5) {
                name = name.substring(0, 4) + "..";
            }
            guiGraphics.centeredText(this.font, name, tx + 17, tabY + (active ? 3 : 5),
                active ? WarehouseTheme.activeTheme.textActiveColor : WarehouseTheme.activeTheme.textInactiveColor);
        }

        // Right Scroll (>)
        int rightArrowX = leftPos + warehouseWidth - 18;
        boolean canScrollRight = (tabScrollOffset + maxVisibleTabs) < this.menu.unlockedTabs;
        drawMinecraftButton(guiGraphics, rightArrowX, tabY, 12, 12, canScrollRight);
        guiGraphics.centeredText(this.font, ">", rightArrowX + 6, tabY + 2, canScrollRight ? 0xFFFFFF : 0x7A7A7A);
    }

    /**
     * Lays out four 110×52 cards in a 2×2 grid starting 26 pixels below the panel top; card i on
     * page p shows listing slot p*4+i. A filled slot shows the item, a shortened name, price with
     * currency, quantity and an Unlist button at (65,32), size 40×14. An empty slot shows a List
     * button at (20,32), size 70×14. These rectangles must match the ones in mouseClicked and
     * extractTooltip.
     */
    private void renderOwnerShopListings(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int shopPanelX = this.leftPos + warehouseWidth;
        int startY = this.topPos + 26;

        MarketplaceShopBlockEntity be = this.menu.shopBlockEntity;
        if (be == null) return;

        int[][] coords = {
                {8, 0}, {122, 0},
                {8, 60}, {122, 60}
        };

        for (int i = 0; i < 4; i++) {
            int slotIdx = ownerPage * 4 + i;
            // Slots past the shop's limit leave a gap. With a limit of 6, page 1 draws slots 4 and
            // 5 and skips the last two places.
            if (slotIdx >= this.menu.maxMarketplaceListingsPerShop) continue;

            int rx = shopPanelX + coords[i][0];
            int ry = startY + coords[i][1];

            guiGraphics.fill(rx, ry, rx + 110, ry + 52, 0x90000000);
            drawOutline(guiGraphics, rx, ry, 110, 52, 0xFF606060); // Gray border

            if (be.isSlotActive(slotIdx)) {
                ItemStack stack = be.getSlotCachedStack(slotIdx);
                long price = be.getSlotPrice(slotIdx);
                String currency = be.getSlotCurrency(slotIdx);

                guiGraphics.fakeItem(stack, rx + 6, ry + 6);
                guiGraphics.itemDecorations(this.font, stack, rx + 6, ry + 6);

                String name = stack.getHoverName().getString();
                // Names over ten characters keep eight plus "..".
                if (name.length() > 10) name = name.substring(0, 8) + "..";
                guiGraphics.text(this.font, name, rx + 26, ry + 6, 0xFFFFFF, false);

                // Price info
                guiGraphics.text(this.font, price + " " + currency, rx + 26, ry + 16, 0xFFFFA500, false);
                guiGraphics.text(this.font, Component.translatable("telverel.gui.qty", stack.getCount()).getString(), rx + 6, ry + 28, 0xBBBBBB, false);

                drawMinecraftButton(guiGraphics, rx + 65, ry + 32, 40, 14, true);
                guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.unlist"), rx + 85, ry + 35, 0xFFFF5555);
            } else {
                // Empty slot
                guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.empty_slot"), rx + 55, ry + 16, WarehouseTheme.activeTheme.textInactiveColor);
                drawMinecraftButton(guiGraphics, rx + 20, ry + 32, 70, 14, true);
                guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.list_item"), rx + 55, ry + 35, 0xFFFFFF);
            }
        }

        // Pagination text indicator
        int maxPages = ((this.menu.maxMarketplaceListingsPerShop - 1) / 4) + 1;
        // The page counter sits between the two arrow buttons and is drawn only when there is more
        // than one page.
        if (maxPages > 1) {
            String pageText = String.format("%d/%d", ownerPage + 1, maxPages);
            guiGraphics.centeredText(this.font, pageText, shopPanelX + 172, this.topPos + imageHeight - 53, 0xFFFFFF);
        }
    }

    /**
     * Customer grid of four 100×36 cards, in two columns at x+10 and x+114, with rows 38 pixels
     * apart from topPos+22, scrolled by whole rows. Bundle mode lists every active slot among
     * 0..63 and ends with one shared price and a Buy button. Browse mode filters by the search
     * text, shows a price on each card and pushes the grid down 12 pixels when the search field is
     * shown. extractTooltip, mouseClicked and mouseScrolled repeat this list building and
     * geometry.
     */
    private void renderCustomerShopListings(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos + 22; // 22px from top

        MarketplaceShopBlockEntity be = this.menu.shopBlockEntity;
        if (be == null) return;

        // Collect active slot indices
        if (!be.isBrowseMode()) {
            // Bundle mode never shows the search field, however many listings there are.
            if (browseSearchField != null) browseSearchField.visible = false;
            
            List<Integer> activeSlots = new java.util.ArrayList<>();
            for (int i = 0; i < 64; i++) {
                if (be.isSlotActive(i)) {
                    activeSlots.add(i);
                }
            }

            int visibleRows = 2;
            int totalVisible = visibleRows * 2; // 4 visible items at a time
            int totalItems = activeSlots.size();

            // Calculate max scroll row index
            int maxScroll = Math.max(0, (totalItems + 1) / 2 - visibleRows);
            if (bundleScrollIndex > maxScroll) {
                bundleScrollIndex = maxScroll;
            }

            if (totalItems == 0) {
                guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.empty").getString(), x + 120, y + 45, WarehouseTheme.activeTheme.textInactiveColor);
            } else {
                for (int k = 0; k < totalVisible; k++) {
                    // The scroll index counts rows, so the first card shown is index*2 in the
                    // active list. The break stops at the end of a partial last row.
                    int itemIdx = bundleScrollIndex * 2 + k;
                    if (itemIdx >= totalItems) break;

                    int slotIdx = activeSlots.get(itemIdx);
                    ItemStack stack = be.getSlotCachedStack(slotIdx);

                    int row = k / 2;
                    int col = k % 2;

                    int cardX = (col == 0) ? x + 10 : x + 114;
                    int cardY = y + row * 38;

                    guiGraphics.fill(cardX, cardY, cardX + 100, cardY + 36, 0x90000000);
                    drawOutline(guiGraphics, cardX, cardY, 100, 36, 0xFF606060); // Gray border

                    guiGraphics.fakeItem(stack, cardX + 4, cardY + 10);
                    guiGraphics.itemDecorations(this.font, stack, cardX + 4, cardY + 10);

                    String name = stack.getHoverName().getString();
                    // Cuts the name to 68 pixels of width, which leaves room after the 24-pixel
                    // icon column, and adds a dot when anything was cut.
                    String truncName = this.font.plainSubstrByWidth(name, 68);
                    if (truncName.length() < name.length()) {
                        truncName = truncName + ".";
                    }

                    guiGraphics.text(this.font, truncName, cardX + 24, cardY + 4, 0xFFFFFF, false);
                    guiGraphics.text(this.font, Component.translatable("telverel.gui.stock", stack.getCount()).getString(), cardX + 24, cardY + 14, 0xBBBBBB, false);

                    // The hover tint is skipped while a popup is open, since the popup absorbs
                    // every click.
                    boolean hovering = mouseX >= cardX && mouseX <= cardX + 100 && mouseY >= cardY && mouseY <= cardY + 36;
                    if (hovering && activeOverlay == 0) {
                        guiGraphics.fill(cardX, cardY, cardX + 100, cardY + 36, 0x20FFFFFF);
                    }
                }

                // Draw scrollbar
                if (maxScroll > 0) {
                    int scrollbarX = x + 220;
                    int scrollbarY = y;
                    int scrollbarHeight = 74;

                    guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0x40000000);
                    
                    // The thumb length is the visible share of the rows, at least 10 pixels: 7
                    // items give 74*2/4 = 37. Its offset moves in equal steps, so at index 1 of
                    // maxScroll 2 it sits (74-37)*1/2 = 18 pixels down. The maxScroll > 0 guard
                    // keeps both divisors above zero.
                    int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / ((totalItems + 1) / 2));
                    int thumbY = scrollbarY + ((scrollbarHeight - thumbHeight) * bundleScrollIndex) / maxScroll;
                    guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
                }
            }

            // The bundle's price and currency are the ones stored on listing slot 0. Popup 3 and
            // the bundle tooltip read the same slot.
            long price = be.getSlotPrice(0);
            String currency = be.getSlotCurrency(0);

            // Bundle summary and single BUY NOW action
            guiGraphics.text(this.font, Component.translatable("telverel.gui.bundle_price", price, currency), x + 15, y + 102, WarehouseTheme.activeTheme.textColor, true);

            // The Buy button looks enabled only when some slot in 0..63 is active, and
            // mouseClicked checks the same thing before opening popup 3.
            boolean anyActive = false;
            for (int i = 0; i < 64; i++) {
                if (be.isSlotActive(i)) { anyActive = true; break; }
            }

            drawMinecraftButton(guiGraphics, x + 125, y + 98, 105, 14, anyActive);
            guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.buy_bundle"), x + 177, y + 101, anyActive ? 0xFFFFA500 : 0x7A7A7A);

        } else {
            // Count active listings to show or hide search field
            int activeCount = 0;
            for (int i = 0; i < 64; i++) {
                if (be.isSlotActive(i)) activeCount++;
            }
            // The search field appears only with more than 8 active listings, which is more than
            // two screens of four cards.
            boolean showSearch = activeCount > 8;
            if (browseSearchField != null) {
                browseSearchField.visible = showSearch && activeOverlay == 0;
                // A hidden field can't be cleared, so its text goes once 8 or fewer listings remain.
                if (!showSearch) browseSearchField.setValue("");
            }

            // Gather active slot indices matching search
            List<Integer> activeSlots = new java.util.ArrayList<>();
            // Matching is a case-insensitive substring test on the display name. Empty stacks are
            // left out even if their slot is active, unlike in bundle mode.
            String searchText = browseSearchField != null ? browseSearchField.getValue().toLowerCase() : "";

            for (int i = 0; i < 64; i++) {
                if (be.isSlotActive(i)) {
                    ItemStack stack = be.getSlotCachedStack(i);
                    if (!stack.isEmpty()) {
                        if (searchText.isEmpty() || stack.getHoverName().getString().toLowerCase().contains(searchText)) {
                            activeSlots.add(i);
                        }
                    }
                }
            }

            // The 12-pixel shift makes room for the search field at topPos+16. The empty-list
            // message stays at the unshifted position.
            int startY = y + (showSearch ? 12 : 0);
            int visibleRows = 2;
            int totalVisible = visibleRows * 2; // 4 visible items at a time
            int totalItems = activeSlots.size();

            // Calculate max scroll row index
            int maxScroll = Math.max(0, (totalItems + 1) / 2 - visibleRows);
            if (browseScrollIndex > maxScroll) {
                browseScrollIndex = maxScroll;
            }

            if (totalItems == 0) {
                guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.empty").getString(), x + 120, y + 45, WarehouseTheme.activeTheme.textInactiveColor);
            } else {
                for (int k = 0; k < totalVisible; k++) {
                    int itemIdx = browseScrollIndex * 2 + k;
                    if (itemIdx >= totalItems) break;

                    int slotIdx = activeSlots.get(itemIdx);
                    ItemStack stack = be.getSlotCachedStack(slotIdx);
                    long price = be.getSlotPrice(slotIdx);
                    String currency = be.getSlotCurrency(slotIdx);

                    int row = k / 2;
                    int col = k % 2;

                    int cardX = (col == 0) ? x + 10 : x + 114;
                    int cardY = startY + row * 38;

                    guiGraphics.fill(cardX, cardY, cardX + 100, cardY + 36, 0x90000000);
                    drawOutline(guiGraphics, cardX, cardY, 100, 36, 0xFF606060); // Gray border

                    guiGraphics.fakeItem(stack, cardX + 4, cardY + 10);
                    guiGraphics.itemDecorations(this.font, stack, cardX + 4, cardY + 10);

                    String name = stack.getHoverName().getString();
                    String truncName = this.font.plainSubstrByWidth(name, 68);
                    if (truncName.length() < name.length()) {
                        truncName = truncName + ".";
                    }

                    guiGraphics.text(this.font, truncName, cardX + 24, cardY + 4, 0xFFFFFF, false);
                    guiGraphics.text(this.font, Component.translatable("telverel.gui.stock", stack.getCount()).getString(), cardX + 24, cardY + 14, 0xBBBBBB, false);
                    guiGraphics.text(this.font, price + " " + currency, cardX + 24, cardY + 24, 0xFFFFA500, false);

                    boolean hovering = mouseX >= cardX && mouseX <= cardX + 100 && mouseY >= cardY && mouseY <= cardY + 36;
                    if (hovering && activeOverlay == 0) {
                        guiGraphics.fill(cardX, cardY, cardX + 100, cardY + 36, 0x20FFFFFF);
                    }
                }

                // Draw scrollbar
                if (maxScroll > 0) {
                    int scrollbarX = x + 220;
                    int scrollbarY = startY;
                    int scrollbarHeight = 74;

                    guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0x40000000);
                    
                    int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / ((totalItems + 1) / 2));
                    int thumbY = scrollbarY + ((scrollbarHeight - thumbHeight) * browseScrollIndex) / maxScroll;
                    guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
                }
            }
        }
    }

    /**
     * Draws the open popup in a new stratum above the rest: a darkening fill over the whole
     * window, then a 200×100 panel centred on the screen image. All three popups share the bottom
     * button pair at (15,78) and (105,78), each 80×14, which mouseClicked tests with the same
     * offsets. pushMatrix and popMatrix bracket the drawing so the pose is restored afterwards.
     */
    private void renderOverlays(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.pose().pushMatrix();
        guiGraphics.nextStratum(); // Overlay renders above the rest of the screen

        // Centres the panel on the image: an owner image 418 wide gives leftPos+109.
        int x = this.leftPos + imageWidth / 2 - 100;
        int y = this.topPos + imageHeight / 2 - 50;

        guiGraphics.fill(0, 0, this.width, this.height, 0xD0000000);

        if (activeOverlay == 1) {
            // SET PRICE OVERLAY
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.set_shop_price_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            // Item card render
            ItemStack stack = selectedWarehouseSlot.getItem();
            guiGraphics.fakeItem(stack, x + 15, y + 25);
            guiGraphics.itemDecorations(this.font, stack, x + 15, y + 25);
            guiGraphics.text(this.font, stack.getHoverName().getString(), x + 38, y + 29, WarehouseTheme.activeTheme.textColor, false);

            guiGraphics.text(this.font, Component.translatable("telverel.gui.price_each"), x + 15, y + 52, WarehouseTheme.activeTheme.textColor, false);
            // The field's position and width are set each frame because it has no place outside
            // the popup. 50 pixels is narrower than the 80 it was created with.
            priceInput.setX(x + 80);
            priceInput.setY(y + 50);
            priceInput.setWidth(50);
            priceInput.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

            // Currency dropper
            drawMinecraftButton(guiGraphics, x + 135, y + 50, 50, 12, true);
            guiGraphics.centeredText(this.font, selectedCurrency, x + 160, y + 52, 0xFFFFFF);

            // Next and Cancel buttons
            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.next"), x + 55, y + 81, 0xFFFFFF);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.cancel"), x + 145, y + 81, 0xFFFFFF);

            // Currency dropdown
            if (currencyDropdownOpen) {
                int dropdownX = x + 135;
                int dropdownY = y + 62;

                // Rows are 12 pixels each, starting 2 pixels below the currency button's lower
                // edge, matching the rows mouseClicked tests. Drawing the list after the buttons
                // keeps it on top of them.
                List<String> currencies = getCurrencyTypes();
                int itemHeight = 12;
                int height = currencies.size() * itemHeight + 4;
                int width = 60;

                drawMinecraftPanel(guiGraphics, dropdownX, dropdownY, width, height);

                for (int i = 0; i < currencies.size(); i++) {
                    String curr = currencies.get(i);
                    int itemY = dropdownY + 2 + i * itemHeight;

                    boolean hovered = mouseX >= dropdownX && mouseX <= dropdownX + width && mouseY >= itemY && mouseY <= itemY + itemHeight;
                    guiGraphics.fill(dropdownX + 2, itemY, dropdownX + width - 2, itemY + itemHeight, hovered ? 0xFF5555FF : 0xFFC6C6C6);
                    guiGraphics.text(this.font, curr, dropdownX + 6, itemY + 2, hovered ? 0xFFFFFF : 0x303030, false);
                }
            }

        } else if (activeOverlay == 2) {
            // CONFIRM LISTING
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.confirm_listing_title").getString(), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedWarehouseSlot.getItem();
            // This parse cannot throw here. Popup 2 is entered only after openConfirmListing
            // accepted the same text, and the field takes no input while hidden, because keys and
            // characters reach it only in popup 1.
            long price = Long.parseLong(priceInput.getValue());

            List<Component> text = new java.util.ArrayList<>();
            text.add(Component.translatable("telverel.gui.confirm_listing_question", stack.getHoverName(), stack.getCount()));
            text.add(Component.translatable("telverel.gui.confirm_listing_price", price, selectedCurrency));
            text.add(Component.translatable("telverel.gui.confirm_listing_pull"));

            for (int i = 0; i < text.size(); i++) {
                guiGraphics.centeredText(this.font, text.get(i), x + 100, y + 28 + i * 12, WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.confirm"), x + 55, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.cancel"), x + 145, y + 81, 0xFFFF5555);

        } else if (activeOverlay == 3) {
            // CONFIRM PURCHASE OVERLAY
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.confirm_purchase_title").getString(), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            MarketplaceShopBlockEntity be = this.menu.shopBlockEntity;
            if (be != null) {
                // Browse mode shows the chosen listing. If that slot stopped being active after
                // the popup opened, only the title and buttons remain.
                if (be.isBrowseMode()) {
                    if (selectedShopSlot != -1 && be.isSlotActive(selectedShopSlot)) {
                        ItemStack stack = be.getSlotCachedStack(selectedShopSlot);
                        long price = be.getSlotPrice(selectedShopSlot);
                        String currency = be.getSlotCurrency(selectedShopSlot);

                        List<Component> text = new java.util.ArrayList<>();
                        text.add(Component.translatable("telverel.gui.confirm_purchase_item", stack.getHoverName(), stack.getCount()));
                        text.add(Component.translatable("telverel.gui.confirm_purchase_price_item", price, currency));

                        for (int i = 0; i < text.size(); i++) {
                            guiGraphics.centeredText(this.font, text.get(i), x + 100, y + 36 + i * 12, WarehouseTheme.activeTheme.textColor);
                        }
                    }
                } else {
                    // Bundle mode describes the whole shop: slot 0's price and the number of
                    // active slots among 0..63, whichever card or button opened the popup.
                    long price = be.getSlotPrice(0);
                    String currency = be.getSlotCurrency(0);
                    
                    int activeCount = 0;
                    for (int i = 0; i < 64; i++) {
                        if (be.isSlotActive(i)) activeCount++;
                    }
                    
                    List<Component> text = new java.util.ArrayList<>();
                    text.add(Component.translatable("telverel.gui.confirm_purchase_bundle"));
                    text.add(Component.translatable("telverel.gui.confirm_purchase_price", price, currency));
                    text.add(Component.literal(""));
                    text.add(Component.translatable("telverel.gui.confirm_purchase_contains", activeCount));
                    
                    for (int i = 0; i < text.size(); i++) {
                        guiGraphics.centeredText(this.font, text.get(i), x + 100, y + 28 + i * 12, WarehouseTheme.activeTheme.textColor);
                    }
                }
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.buy_now"), x + 55, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            guiGraphics.centeredText(this.font, Component.translatable("telverel.gui.cancel"), x + 145, y + 81, 0xFFFF5555);
        }
        guiGraphics.pose().popMatrix();
    }

    /**
     * Picks at most one tooltip per frame, in this order: currency column row, hovered menu slot,
     * shop card, then the base tooltip. None is shown while a popup is open. Each shop branch
     * rebuilds the card list and positions used for drawing, so any layout change must be made
     * here too.
     */
    @Override
    protected void extractTooltip(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        if (activeOverlay != 0) return;

        // Owner currency tab tooltips
        if (this.menu.isOwner) {
            int x = this.leftPos;
            int y = this.topPos;
            Map<String, ClientCurrencyCache.Entry> balances = ClientCurrencyCache.getBalances();
            // With no cached balances no column is drawn, so there is nothing to test.
            if (!balances.isEmpty()) {
                int tabWidth = 75;
                int rowHeight = 26;
                // Hit rows match renderSideCurrencyTab: 26-pixel rows from topPos+20, left of the
                // panel. idx advances for rows drawn without an icon too, so the tooltip rows stay
                // aligned with the drawn ones.
                int tabX = x - tabWidth;
                int tabY = y + 16;

                int idx = 0;
                for (Map.Entry<String, ClientCurrencyCache.Entry> entry : balances.entrySet()) {
                    String groupName = entry.getKey();
                    ClientCurrencyCache.Entry bal = entry.getValue();
                    int iy = tabY + 4 + idx * rowHeight;
                    if (mouseX >= tabX && mouseX <= x && mouseY >= iy && mouseY <= iy + rowHeight) {
                        List<Component> tooltip = new java.util.ArrayList<>();
                        tooltip.add(Component.translatable("rpgwarehouse.gui.currency_group", groupName.toUpperCase()));
                        tooltip.add(Component.translatable("rpgwarehouse.gui.warehouse", formatFullBalance(bal.warehouse)));
                        tooltip.add(Component.translatable("rpgwarehouse.gui.inventory", formatFullBalance(bal.inventory)));

                        tooltip.add(Component.translatable("rpgwarehouse.gui.total", formatFullBalance(bal.total())));
                        guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                        return;
                    }
                    idx++;
                }
            }
        }

        // Slot item tooltips
        if (this.hoveredSlot != null && this.hoveredSlot.hasItem()) {
            ItemStack stack = this.hoveredSlot.getItem();
            List<Component> tooltip = new java.util.ArrayList<>(getTooltipFromContainerItem(stack));

            // Only warehouse slots can be locked. The tooltip adds the stored reason string under
            // the item's own lines and before the average price line.
            if (this.menu.isOwner && this.hoveredSlot.index < this.menu.totalWarehouseSlots) {
                String key = this.menu.activeTab + ":" + this.hoveredSlot.index;
                if (this.menu.clientLockedSlots.containsKey(key)) {
                    String reason = this.menu.clientLockedSlots.get(key);
                    tooltip.add(Component.translatable("rpgwarehouse.gui.listed", reason));
                }
            }
            ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
            guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
            return;
        }

        // Shop items tooltips
        MarketplaceShopBlockEntity be = this.menu.shopBlockEntity;
        if (be != null) {
            if (this.menu.isOwner) {
                int shopPanelX = this.leftPos + warehouseWidth;
                int startY = topPos + 26;
                int[][] coords = { {8, 0}, {122, 0}, {8, 60}, {122, 60} };
                for (int i = 0; i < 4; i++) {
                    int slotIdx = ownerPage * 4 + i;
                    // A break is enough here: slot indexes rise with i, so once one is past the
                    // limit the rest are too.
                    if (slotIdx >= this.menu.maxMarketplaceListingsPerShop) break;
                    int rx = shopPanelX + coords[i][0];
                    int ry = startY + coords[i][1];

                    if (be.isSlotActive(slotIdx)) {
                        if (mouseX >= rx && mouseX <= rx + 110 && mouseY >= ry && mouseY <= ry + 52) {
                            ItemStack stack = be.getSlotCachedStack(slotIdx);
                            List<Component> tooltip = new java.util.ArrayList<>(getTooltipFromContainerItem(stack));
                            tooltip.add(Component.translatable("telverel.gui.shop_price", be.getSlotPrice(slotIdx), be.getSlotCurrency(slotIdx)));
                            ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                            guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                            return;
                        }
                    }
                }
            } else {
                if (be.isBrowseMode()) {
                    int x = leftPos;
                    int y = topPos + 22;
                    
                    int activeCount = 0;
                    for (int i = 0; i < 64; i++) {
                        if (be.isSlotActive(i)) activeCount++;
                    }
                    // Needed only for the 12-pixel grid shift, which must match the render.
                    boolean showSearch = activeCount > 8;

                    List<Integer> activeSlots = new java.util.ArrayList<>();
                    String searchText = browseSearchField != null ? browseSearchField.getValue().toLowerCase() : "";

                    for (int i = 0; i < 64; i++) {
                        if (be.isSlotActive(i)) {
                            ItemStack stack = be.getSlotCachedStack(i);
                            if (!stack.isEmpty()) {
                                if (searchText.isEmpty() || stack.getHoverName().getString().toLowerCase().contains(searchText)) {
                                    activeSlots.add(i);
                                }
                            }
                        }
                    }

                    int startY = y + (showSearch ? 12 : 0);
                    int visibleRows = 2;
                    int totalVisible = visibleRows * 2;
                    int totalItems = activeSlots.size();

                    for (int k = 0; k < totalVisible; k++) {
                        int itemIdx = browseScrollIndex * 2 + k;
                        if (itemIdx >= totalItems) break;

                        int slotIdx = activeSlots.get(itemIdx);
                        int row = k / 2;
                        int col = k % 2;

                        int cardX = (col == 0) ? x + 10 : x + 114;
                        int cardY = startY + row * 38;

                        if (mouseX >= cardX && mouseX <= cardX + 100 && mouseY >= cardY && mouseY <= cardY + 36) {
                            ItemStack stack = be.getSlotCachedStack(slotIdx);
                            List<Component> tooltip = new java.util.ArrayList<>(getTooltipFromContainerItem(stack));
                            tooltip.add(Component.translatable("telverel.gui.shop_price", be.getSlotPrice(slotIdx), be.getSlotCurrency(slotIdx)));
                            ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                            guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                            return;
                        }
                    }
                } else {
                    int x = leftPos;
                    int y = topPos + 22;

                    List<Integer> activeSlots = new java.util.ArrayList<>();
                    for (int i = 0; i < 64; i++) {
                        if (be.isSlotActive(i)) activeSlots.add(i);
                    }

                    int visibleRows = 2;
                    int totalVisible = visibleRows * 2;
                    int totalItems = activeSlots.size();

                    for (int k = 0; k < totalVisible; k++) {
                        int itemIdx = bundleScrollIndex * 2 + k;
                        if (itemIdx >= totalItems) break;

                        int slotIdx = activeSlots.get(itemIdx);
                        int row = k / 2;
                        int col = k % 2;

                        int cardX = (col == 0) ? x + 10 : x + 114;
                        int cardY = y + row * 38;

                        if (mouseX >= cardX && mouseX <= cardX + 100 && mouseY >= cardY && mouseY <= cardY + 36) {
                            ItemStack stack = be.getSlotCachedStack(slotIdx);
                            List<Component> tooltip = new java.util.ArrayList<>(getTooltipFromContainerItem(stack));
                            // Bundle cards show the bundle's slot-0 price, not a price for the
                            // single item.
                            tooltip.add(Component.translatable("telverel.gui.bundle_price", be.getSlotPrice(0), be.getSlotCurrency(0)));
                            ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                            guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                            return;
                        }
                    }
                }
            }
        }

        super.extractTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * While a popup is open, this handles only that popup's controls and swallows every other
     * click. Otherwise owners are checked in order for the tab strip, a right-click selection,
     * then the listing card buttons. Customers are checked for search field focus, then card or
     * Buy clicks. Anything not consumed reaches the base handler, which performs normal slot
     * interaction.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();

        if (activeOverlay != 0) {
            int x = this.leftPos + imageWidth / 2 - 100;
            int y = this.topPos + imageHeight / 2 - 50;

            if (activeOverlay == 1) {
                // 1. DROPDOWN CLICK TO SELECT CURRENCY
                if (currencyDropdownOpen) {
                    int dropdownX = x + 135;
                    int dropdownY = y + 62;
                    List<String> currencies = getCurrencyTypes();
                    int width = 60;
                    int itemHeight = 12;

                    if (mouseX >= dropdownX && mouseX <= dropdownX + width) {
                        for (int i = 0; i < currencies.size(); i++) {
                            int itemY = dropdownY + 2 + i * itemHeight;
                            if (mouseY >= itemY && mouseY <= itemY + itemHeight) {
                                selectedCurrency = currencies.get(i);
                                currencyDropdownOpen = false;
                                return true;
                            }
                        }
                    }
                    currencyDropdownOpen = false; // close if clicked outside
                    return true;
                }

                // 2. TEXTFIELD CLICK
                if (priceInput.mouseClicked(event, doubleClick)) {
                    priceInput.setFocused(true);
                    return true;
                } else {
                    priceInput.setFocused(false);
                }

                // 3. CURRENCY DROPDOWN BUTTON CLICK
                if (mouseX >= x + 135 && mouseX <= x + 185 && mouseY >= y + 50 && mouseY <= y + 62) {
                    currencyDropdownOpen = true;
                    return true;
                }

                // 4. NEXT & CANCEL BUTTONS CLICK
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    openConfirmListing();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }

            } else if (activeOverlay == 2) {
                // Confirm and Cancel buttons
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    confirmListing();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 3) {
                // Buy button
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    confirmPurchase();
                    return true;
                }
                // Cancel button
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }
            }

            // Clicks outside the popup's controls are consumed, so nothing underneath reacts,
            // slots included.
            return true; // Absorb clicks outside overlays
        }

        if (this.menu.isOwner) {
            // 1. WAREHOUSE TAB NAVIGATION (Owner Only)
            int tabY = this.topPos - 14;
            if (mouseY >= tabY && mouseY <= tabY + 14) {
                // Scroll Left
                if (mouseX >= this.leftPos + 6 && mouseX <= this.leftPos + 18) {
                    if (tabScrollOffset > 0) tabScrollOffset--;
                    return true;
                }

                // Scroll Right
                int rightArrowX = this.leftPos + warehouseWidth - 18;
                if (mouseX >= rightArrowX && mouseX <= rightArrowX + 12) {
                    // Stops once the last unlocked tab is visible: 6 tabs with 4 visible allow
                    // offsets 0 to 2.
                    if (tabScrollOffset + maxVisibleTabs < this.menu.unlockedTabs) {
                        tabScrollOffset++;
                    }
                    return true;
                }

                // Select active tab
                int tabStartX = this.leftPos + 20;
                int visibleCount = Math.min(this.menu.unlockedTabs - tabScrollOffset, maxVisibleTabs);
                for (int i = 0; i < visibleCount; i++) {
                    int tx = tabStartX + i * 36;
                    if (mouseX >= tx && mouseX <= tx + 34) {
                        // This only sends the tab change and does not set activeTab here. Lock
                        // keys and listing requests keep using the menu's current value until that
                        // value changes.
                        int clickedTab = tabScrollOffset + i;
                        MarketplacePacketsClient.sendChangeMarketplaceTab(clickedTab);
                        return true;
                    }
                }
            }

            // 2. WAREHOUSE SLOT CLICK (Right-click to select the item to list)
            if (button == 1) {
                if (this.hoveredSlot != null) {
                    // Do NOT allow listing locked slots
                    if (this.hoveredSlot.index < this.menu.totalWarehouseSlots) {
                        String key = this.menu.activeTab + ":" + this.hoveredSlot.index;
                        if (!this.menu.clientLockedSlots.containsKey(key)) {
                            this.selectedWarehouseSlot = this.hoveredSlot;
                        }
                        return true;
                    } else if (this.hoveredSlot.index < this.menu.totalWarehouseSlots + 36) {
                        this.selectedWarehouseSlot = this.hoveredSlot;
                        return true;
                    }
                }
            }

            // 3. OWNER SHOP PANEL CLICKS
                int shopPanelX = this.leftPos + warehouseWidth;
                int startY = this.topPos + 26;
                int[][] coords = { {8, 0}, {122, 0}, {8, 60}, {122, 60} };

                MarketplaceShopBlockEntity be = this.menu.shopBlockEntity;
                if (be != null) {
                    for (int i = 0; i < 4; i++) {
                        int slotIdx = ownerPage * 4 + i;
                        if (slotIdx >= this.menu.maxMarketplaceListingsPerShop) break;

                        int rx = shopPanelX + coords[i][0];
                        int ry = startY + coords[i][1];

                        if (mouseX >= rx && mouseX <= rx + 110 && mouseY >= ry && mouseY <= ry + 52) {
                            if (be.isSlotActive(slotIdx)) {
                                // UNLIST Button
                                if (mouseX >= rx + 65 && mouseX <= rx + 105 && mouseY >= ry + 32 && mouseY <= ry + 46) {
                                    removeListing(slotIdx);
                                    return true;
                                }
                            } else {
                                // LIST Item Setup Button
                                if (mouseX >= rx + 20 && mouseX <= rx + 90 && mouseY >= ry + 32 && mouseY <= ry + 46) {
                                    openListingSetup(slotIdx);
                                    return true;
                                }
                            }
                        }
                    }
                }
        } else {
            // CUSTOMER VIEW CLICKS
            int x = this.leftPos;
            int y = this.topPos + 22;

            MarketplaceShopBlockEntity be = this.menu.shopBlockEntity;
            if (be != null) {
                if (be.isBrowseMode()) {
                    // Compute count of active listings and gather matches
                    int activeCount = 0;
                    for (int i = 0; i < 64; i++) {
                        if (be.isSlotActive(i)) activeCount++;
                    }
                    boolean showSearch = activeCount > 8;

                    // The search field can be clicked only while it is shown, which needs more
                    // than 8 active listings and no popup. A miss unfocuses it, and the click
                    // still goes on to test the cards.
                    if (showSearch && browseSearchField != null && browseSearchField.visible) {
                        if (browseSearchField.mouseClicked(event, doubleClick)) {
                            browseSearchField.setFocused(true);
                            return true;
                        } else {
                            browseSearchField.setFocused(false);
                        }
                    }

                    List<Integer> activeSlots = new java.util.ArrayList<>();
                    String searchText = browseSearchField != null ? browseSearchField.getValue().toLowerCase() : "";

                    for (int i = 0; i < 64; i++) {
                        if (be.isSlotActive(i)) {
                            ItemStack stack = be.getSlotCachedStack(i);
                            if (!stack.isEmpty()) {
                                if (searchText.isEmpty() || stack.getHoverName().getString().toLowerCase().contains(searchText)) {
                                    activeSlots.add(i);
                                }
                            }
                        }
                    }

                    // Uses the same filtered list, 12-pixel shift and scroll index as the render,
                    // so the clicked card maps to the listing drawn there.
                    int startY = y + (showSearch ? 12 : 0);
                    int visibleRows = 2;
                    int totalVisible = visibleRows * 2;
                    int totalItems = activeSlots.size();

                    for (int k = 0; k < totalVisible; k++) {
                        int itemIdx = browseScrollIndex * 2 + k;
                        if (itemIdx >= totalItems) break;

                        int slotIdx = activeSlots.get(itemIdx);
                        int row = k / 2;
                        int col = k % 2;

                        int cardX = (col == 0) ? x + 10 : x + 114;
                        int cardY = startY + row * 38;

                        if (mouseX >= cardX && mouseX <= cardX + 100 && mouseY >= cardY && mouseY <= cardY + 36) {
                            openConfirmPurchase(slotIdx);
                            return true;
                        }
                    }
                } else {
                    // BUNDLE MODE: BUY NOW BUTTON
                    if (mouseX >= x + 125 && mouseX <= x + 230 && mouseY >= y + 98 && mouseY <= y + 112) {
                        int firstActive = -1;
                        for (int i = 0; i < 64; i++) {
                            if (be.isSlotActive(i)) { firstActive = i; break; }
                        }
                        if (firstActive != -1) {
                            // openConfirmPurchase opens the popup only for an active slot, so the
                            // bundle passes its first active one. When nothing is active the click
                            // falls through to the base handler.
                            openConfirmPurchase(firstActive);
                            return true;
                        }
                    }

                    // BUNDLE MODE: Preview cards click opens confirmation purchase
                    List<Integer> activeSlots = new java.util.ArrayList<>();
                    for (int i = 0; i < 64; i++) {
                        if (be.isSlotActive(i)) activeSlots.add(i);
                    }

                    int visibleRows = 2;
                    int totalVisible = visibleRows * 2;
                    int totalItems = activeSlots.size();

                    for (int k = 0; k < totalVisible; k++) {
                        int itemIdx = bundleScrollIndex * 2 + k;
                        if (itemIdx >= totalItems) break;

                        int slotIdx = activeSlots.get(itemIdx);
                        int row = k / 2;
                        int col = k % 2;

                        int cardX = (col == 0) ? x + 10 : x + 114;
                        int cardY = y + row * 38;

                        if (mouseX >= cardX && mouseX <= cardX + 100 && mouseY >= cardY && mouseY <= cardY + 36) {
                            openConfirmPurchase(slotIdx);
                            return true;
                        }
                    }
                }
            }
        }

        return super.mouseClicked(event, doubleClick);
    }

    /**
     * With a popup open, Escape cancels it and other keys go to the price field in popup 1. Any
     * key the field does not use returns false without reaching the base handler, so keys such as
     * the inventory key do not close the screen under a popup. Without a popup, a focused visible
     * search field takes every key, and Escape only unfocuses it.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        if (activeOverlay != 0) {
            // Only absorb Escape for canceling popups
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                cancelOverlay();
                return true;
            }
            // Forward keystrokes to text inputs inside overlays
            if (activeOverlay == 1) {
                if (priceInput.keyPressed(event)) return true;
            }
            return false;
        }

        // Forward key inputs to inline search field if focused
        if (browseSearchField != null && browseSearchField.visible && browseSearchField.isFocused()) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                browseSearchField.setFocused(false);
                return true;
            }
            // An edit such as Backspace starts the filtered list from the top row again.
            if (browseSearchField.keyPressed(event)) {
                browseScrollIndex = 0;
                return true;
            }
            // Other keys arrive again as typed characters, so none reaches the base handler,
            // whose inventory key would close the screen.
            return true;
        }
        
        return super.keyPressed(event);
    }

    /**
     * Popup 1 passes only digit characters to the price field, so its text is empty or all digits,
     * and every other character is dropped while that popup is open. Typing into the search field
     * restarts scrolling at row 0.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        int codePoint = event.codepoint();
        if (activeOverlay == 1) {
            if (Character.isDigit(codePoint)) {
                return priceInput.charTyped(event);
            }
            return false;
        }

        // Forward character input to inline search field if focused
        if (activeOverlay != 1 && browseSearchField != null && browseSearchField.visible && browseSearchField.isFocused()) {
            if (browseSearchField.charTyped(event)) {
                browseScrollIndex = 0;
                return true;
            }
        }

        return super.charTyped(event);
    }

    /**
     * Moves the customer grid one row per wheel step, up for positive amounts and down for
     * negative, within 0..maxScroll computed from the same list the render builds. Owners, an open
     * popup or a missing block entity go to the base handler. Otherwise the scroll is consumed
     * wherever the pointer is.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        MarketplaceShopBlockEntity be = this.menu.shopBlockEntity;
        if (be == null || this.menu.isOwner || activeOverlay != 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        if (be.isBrowseMode()) {
            int activeCount = 0;
            for (int i = 0; i < 64; i++) {
                if (be.isSlotActive(i)) activeCount++;
            }
            boolean showSearch = activeCount > 8;

            List<Integer> activeSlots = new java.util.ArrayList<>();
            String searchText = browseSearchField != null ? browseSearchField.getValue().toLowerCase() : "";

            for (int i = 0; i < 64; i++) {
                if (be.isSlotActive(i)) {
                    ItemStack stack = be.getSlotCachedStack(i);
                    if (!stack.isEmpty()) {
                        if (searchText.isEmpty() || stack.getHoverName().getString().toLowerCase().contains(searchText)) {
                            activeSlots.add(i);
                        }
                    }
                }
            }

            int visibleRows = 2;
            int totalItems = activeSlots.size();
            int maxScroll = Math.max(0, (totalItems + 1) / 2 - visibleRows);

            if (verticalAmount > 0) {
                if (browseScrollIndex > 0) {
                    browseScrollIndex--;
                }
            } else if (verticalAmount < 0) {
                if (browseScrollIndex < maxScroll) {
                    browseScrollIndex++;
                }
            }
            return true;
        } else {
            List<Integer> activeSlots = new java.util.ArrayList<>();
            for (int i = 0; i < 64; i++) {
                if (be.isSlotActive(i)) activeSlots.add(i);
            }

            int visibleRows = 2;
            int totalItems = activeSlots.size();
            int maxScroll = Math.max(0, (totalItems + 1) / 2 - visibleRows);

            if (verticalAmount > 0) {
                if (bundleScrollIndex > 0) {
                    bundleScrollIndex--;
                }
            } else if (verticalAmount < 0) {
                if (bundleScrollIndex < maxScroll) {
                    bundleScrollIndex++;
                }
            }
            return true;
        }
    }

    // --- Render Helpers ---

    private void drawMinecraftPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        // Draws a bevelled rectangle in theme colours: a background fill and a one-pixel border,
        // then a one-pixel highlight along the inner top and left edges and a shadow along the
        // inner bottom and right edges.
        WarehouseTheme theme = WarehouseTheme.activeTheme;
        graphics.fill(x, y, x + w, y + h, theme.panelBg);
        drawOutline(graphics, x, y, w, h, theme.panelBorder);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 2, theme.panelHighlight);
        graphics.fill(x + 1, y + 1, x + 2, y + h - 1, theme.panelHighlight);
        graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, theme.panelShadow);
        graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, theme.panelShadow);
    }

    /**
     * Draws a sunken 18×18 frame, the reverse of the panel bevel, with shadow on top and left and
     * highlight on bottom and right. Callers pass the slot position minus one, so the 16-pixel
     * item sits inside it.
     */
    private void drawMinecraftSlot(GuiGraphicsExtractor graphics, int x, int y) {
        WarehouseTheme theme = WarehouseTheme.activeTheme;
        graphics.fill(x, y, x + 18, y + 18, theme.slotBg);
        graphics.fill(x, y, x + 18, y + 1, theme.slotShadow);
        graphics.fill(x, y + 1, x + 1, y + 18, theme.slotShadow);
        graphics.fill(x, y + 17, x + 18, y + 18, theme.slotHighlight);
        graphics.fill(x + 17, y, x + 18, y + 18, theme.slotHighlight);
    }

    /**
     * Enabled buttons use the raised panel bevel. Disabled ones swap highlight and shadow and use
     * the disabled background, so they look pressed in. This only draws; hit testing is done
     * separately in mouseClicked.
     */
    private void drawMinecraftButton(GuiGraphicsExtractor graphics, int x, int y, int w, int h, boolean enabled) {
        WarehouseTheme theme = WarehouseTheme.activeTheme;
        graphics.fill(x, y, x + w, y + h, enabled ? theme.buttonBg : theme.buttonDisabledBg);
        drawOutline(graphics, x, y, w, h, theme.panelBorder);
        if (enabled) {
            graphics.fill(x + 1, y + 1, x + w - 1, y + 2, theme.panelHighlight);
            graphics.fill(x + 1, y + 1, x + 2, y + h - 1, theme.panelHighlight);
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, theme.panelShadow);
            graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, theme.panelShadow);
        } else {
            graphics.fill(x + 1, y + 1, x + w - 1, y + 2, theme.panelShadow);
            graphics.fill(x + 1, y + 1, x + 2, y + h - 1, theme.panelShadow);
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, theme.panelHighlight);
            graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, theme.panelHighlight);
        }
    }

    /**
     * The active tab is full height and paints two rows of panel background past its bottom edge,
     * covering the border line below so it looks joined to the panel. Inactive tabs start 2 pixels
     * lower and have a sunken look.
     */
    private void drawMinecraftTab(GuiGraphicsExtractor graphics, int x, int y, int w, int h, boolean active) {
        WarehouseTheme theme = WarehouseTheme.activeTheme;
        if (active) {
            graphics.fill(x, y, x + w, y + h, theme.panelBg);
            drawOutline(graphics, x, y, w, h, theme.panelBorder);
            graphics.fill(x + 1, y + 1, x + w - 1, y + 2, theme.panelHighlight);
            graphics.fill(x + 1, y + 1, x + 2, y + h - 1, theme.panelHighlight);
            graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, theme.panelShadow);
            graphics.fill(x + 1, y + h - 1, x + w - 1, y + h + 1, theme.panelBg);
        } else {
            graphics.fill(x, y + 2, x + w, y + h, theme.buttonDisabledBg);
            drawOutline(graphics, x, y + 2, w, h - 2, theme.panelBorder);
            graphics.fill(x + 1, y + 3, x + w - 1, y + 4, theme.slotShadow);
            graphics.fill(x + 1, y + 3, x + 2, y + h - 1, theme.slotShadow);
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, theme.panelHighlight);
            graphics.fill(x + w - 2, y + 3, x + w - 1, y + h - 1, theme.panelHighlight);
        }
    }

    /**
     * Draws four one-pixel edges inside the w×h box. The side edges skip the corner pixels already
     * covered by the top and bottom edges.
     */
    private void drawOutline(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y + 1, x + 1, y + h - 1, color);
        graphics.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * Positions here are given without leftPos and topPos, in the same panel-relative system as
     * slot x and y. The inventory label sits 10 pixels above the first inventory row: 6 warehouse
     * rows give 18+108+14 = 140, so the label is at 130.
     */
    protected void extractLabels(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        if (this.menu.isOwner) {
            guiGraphics.text(this.font, Component.translatable("telverel.gui.warehouse_storage"), 8, 6, WarehouseTheme.activeTheme.textColor, false);
            guiGraphics.text(this.font, this.menu.shopName, warehouseWidth + 8, 6, WarehouseTheme.activeTheme.textColor, false);
            int playerInvY = 18 + this.menu.rows * 18 + 14;
            guiGraphics.text(this.font, this.playerInventory.getDisplayName(), 8, playerInvY - 10, WarehouseTheme.activeTheme.textColor, false);
        } else {
            guiGraphics.text(this.font, this.menu.shopName, 10, 6, WarehouseTheme.activeTheme.textColor, false);
            guiGraphics.text(this.font, Component.translatable("telverel.gui.owner", this.menu.ownerName), 130, 6, WarehouseTheme.activeTheme.textInactiveColor, false);
        }
    }

    /**
     * Draws a 75-pixel column to the left of the panel, from topPos+16, with one 26-pixel row per
     * cached balance: icon, group name in upper case and the abbreviated total. The column's
     * height is 8 plus 26 per row, and extractTooltip tests the same rows to show the full
     * figures.
     */
    private void renderSideCurrencyTab(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        Map<String, ClientCurrencyCache.Entry> balances = ClientCurrencyCache.getBalances();
        if (balances.isEmpty()) return;

        int tabWidth = 75;
        int rowHeight = 26; // Clean vertical space for Name & Balance
        int tabHeight = 8 + balances.size() * rowHeight;
        int tabX = x - tabWidth;
        int tabY = y + 16;

        drawMinecraftPanel(guiGraphics, tabX, tabY, tabWidth, tabHeight);
        // Paints over the one-pixel column at the seam between this column and the main panel,
        // using a fixed light gray rather than a theme colour.
        guiGraphics.fill(x - 1, tabY + 1, x, tabY + tabHeight - 1, 0xFFC6C6C6);

        int idx = 0;
        for (Map.Entry<String, ClientCurrencyCache.Entry> entry : balances.entrySet()) {
            String groupName = entry.getKey();
            ClientCurrencyCache.Entry bal = entry.getValue();
            
            // Rows without a valid icon stay empty but keep their place
            if (bal.iconItem != null && !bal.iconItem.isEmpty()) {
                // The stored id is parsed as a namespace:path identifier, and the registry result
                // is checked against AIR as well as null before an icon is drawn.
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(bal.iconItem));
                if (item != null && item != Items.AIR) {
                    ItemStack iconStack = new ItemStack(item);
                    int iy = tabY + 4 + idx * rowHeight;

                    // Render Icon Item centered and nice
                    guiGraphics.fakeItem(iconStack, tabX + 4, iy + 4);

                    // Render Currency Name (Theme-aware)
                    guiGraphics.text(this.font, Component.translatable("telverel.gui.currency_group", groupName.toUpperCase()), tabX + 24, iy + 3, WarehouseTheme.activeTheme.textColor, false);

                    // Render Combined Balance Below Name
                    String balText = formatBalance(bal.total());
                    guiGraphics.text(this.font, balText, tabX + 24, iy + 13, WarehouseTheme.activeTheme.textColor, false);
                }
            }
            
            idx++;
        }
    }

    /**
     * Abbreviates to one decimal with B, M or k, by the largest threshold reached: 1_500_000 gives
     * "1.5M", 2_345 gives "2.3k", and 999 stays "999". Negative amounts pass no threshold and are
     * printed in full.
     */
    private String formatBalance(long amount) {
        if (amount >= 1_000_000_000) return String.format("%.1fB", amount / 1_000_000_000.0);
        if (amount >= 1_000_000) return String.format("%.1fM", amount / 1_000_000.0);
        if (amount >= 1_000) return String.format("%.1fk", amount / 1_000.0);
        return String.valueOf(amount);
    }

    /**
     * Gives the full figure with the default locale's digit grouping, so 1234567 shows as
     * "1,234,567" in an English locale. The currency tooltips use it.
     */
    private String formatFullBalance(long amount) {
        return NumberFormat.getInstance().format(amount);
    }
}
