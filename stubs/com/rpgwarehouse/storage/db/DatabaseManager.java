// Replacement of the warehouse mod's DatabaseManager: per-player warehouse pages, slot locks and offline-sale records kept in memory, and the SQLite driver for the marketplace's own database.
package com.rpgwarehouse.storage.db;

import com.rpgwarehouse.storage.config.ModConfig;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class DatabaseManager {
    /** Every player starts with this many warehouse tabs. */
    public static final int UNLOCKED_TABS = 6;

    private static final Map<UUID, Map<Integer, NonNullList<ItemStack>>> PAGES = new HashMap<>();
    private static final Map<UUID, Map<String, String>> LOCKS = new HashMap<>();

    public record OfflineSale(UUID owner, String source, String itemName, int count, long price, String currency) {
    }

    private static final List<OfflineSale> SALES = new ArrayList<>();

    /** Empties every warehouse, as a new world does. */
    public static void reset() {
        PAGES.clear();
        LOCKS.clear();
        SALES.clear();
    }

    public static void ensureDriverLoaded(Path gameDir) throws ClassNotFoundException {
        Class.forName("org.sqlite.JDBC");
    }

    public static Connection getSQLiteConnection(String url) throws SQLException {
        return DriverManager.getConnection(url);
    }

    public static String getPlayerTheme(UUID player) {
        return "default";
    }

    public static int getUnlockedTabs(UUID player) {
        return UNLOCKED_TABS;
    }

    /** Tabs are never renamed in this replacement, so each keeps its default name. */
    public static String getTabName(UUID player, int tab) {
        return null;
    }

    private static NonNullList<ItemStack> page(UUID player, int tab) {
        int size = ModConfig.get().columns * ModConfig.get().rows;
        return PAGES.computeIfAbsent(player, p -> new HashMap<>()).computeIfAbsent(tab, t -> NonNullList.withSize(size, ItemStack.EMPTY));
    }

    /** Copies of the page's stacks, at least count of them. */
    public static NonNullList<ItemStack> getItems(UUID player, int tab, int count) {
        NonNullList<ItemStack> page = page(player, tab);
        NonNullList<ItemStack> copy = NonNullList.withSize(Math.max(count, page.size()), ItemStack.EMPTY);
        for (int i = 0; i < page.size(); i++) copy.set(i, page.get(i).copy());
        return copy;
    }

    /** Writes the page over the stored one, except that a locked slot keeps its stored stack. */
    public static void saveItems(UUID player, int tab, List<ItemStack> items) {
        for (int slot = 0; slot < items.size(); slot++) {
            if (!isSlotLocked(player, tab, slot)) setItemInSlot(player, tab, slot, items.get(slot));
        }
    }

    public static void setItemInSlot(UUID player, int tab, int slot, ItemStack stack) {
        page(player, tab).set(slot, stack.isEmpty() ? ItemStack.EMPTY : stack.copy());
    }

    /** Merges into matching unlocked stacks, then fills empty unlocked slots, tab by tab; what finds no room is lost. */
    public static void deposit(UUID player, ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int tab = 0; tab < getUnlockedTabs(player) && !stack.isEmpty(); tab++) {
                NonNullList<ItemStack> page = page(player, tab);
                for (int slot = 0; slot < page.size() && !stack.isEmpty(); slot++) {
                    ItemStack in = page.get(slot);
                    if (isSlotLocked(player, tab, slot) || (pass == 0 ? in.isEmpty() || !ItemStack.isSameItemSameComponents(in, stack) : !in.isEmpty())) continue;
                    int moved = Math.min(stack.getMaxStackSize() - in.getCount(), stack.getCount());
                    if (moved <= 0) continue;
                    page.set(slot, stack.copyWithCount(in.getCount() + moved));
                    stack.shrink(moved);
                }
            }
        }
        if (!stack.isEmpty()) System.out.println("[warehouse] no room for " + stack + " of " + player);
    }

    public static boolean isSlotLocked(UUID player, int tab, int slot) {
        return LOCKS.getOrDefault(player, Map.of()).containsKey(tab + ":" + slot);
    }

    public static void lockSlot(UUID player, int tab, int slot, String reason) {
        LOCKS.computeIfAbsent(player, p -> new LinkedHashMap<>()).put(tab + ":" + slot, reason);
    }

    public static void unlockSlot(UUID player, int tab, int slot) {
        LOCKS.getOrDefault(player, new HashMap<>()).remove(tab + ":" + slot);
    }

    public static Map<String, String> getLockedSlots(UUID player) {
        return new LinkedHashMap<>(LOCKS.getOrDefault(player, Map.of()));
    }

    /** Kept for the owner, who was offline when the sale happened. */
    public static void recordOfflineSale(UUID owner, String source, String itemName, int count, long price, String currency) {
        SALES.add(new OfflineSale(owner, source, itemName, count, price, currency));
        System.out.println("[warehouse] offline sale recorded: " + source + ", " + itemName + " x" + count + " for " + price + " " + currency);
    }

    public static List<OfflineSale> getOfflineSales(UUID owner) {
        return SALES.stream().filter(sale -> sale.owner().equals(owner)).toList();
    }
}
