// Replacement of the warehouse mod's RPGWarehouseMod: hands out its API, which keeps currency as denomination items in the warehouse.
package com.rpgwarehouse.storage;

import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.rpgwarehouse.storage.network.ModPackets;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class RPGWarehouseMod {
    private static final IWarehouseAPI API = new WarehouseApi();

    public static IWarehouseAPI getAPI() {
        return API;
    }

    private static final class WarehouseApi implements IWarehouseAPI {
        @Override
        public ItemStack getItemInSlot(UUID player, int tab, int slot) {
            return DatabaseManager.getItems(player, tab, slot + 1).get(slot);
        }

        @Override
        public void setItemInSlot(UUID player, int tab, int slot, ItemStack stack) {
            DatabaseManager.setItemInSlot(player, tab, slot, stack);
        }

        @Override
        public boolean isSlotLocked(UUID player, int tab, int slot) {
            return DatabaseManager.isSlotLocked(player, tab, slot);
        }

        @Override
        public void lockSlot(UUID player, int tab, int slot, String reason) {
            DatabaseManager.lockSlot(player, tab, slot, reason);
        }

        @Override
        public void unlockSlot(UUID player, int tab, int slot) {
            DatabaseManager.unlockSlot(player, tab, slot);
        }

        @Override
        public Map<String, String> getLockedSlots(UUID player) {
            return DatabaseManager.getLockedSlots(player);
        }

        /** The value of the group's denomination items in the player's unlocked warehouse slots. */
        @Override
        public long countCurrency(UUID player, String group) {
            long total = 0;
            for (int tab = 0; tab < DatabaseManager.getUnlockedTabs(player); tab++) {
                List<ItemStack> page = DatabaseManager.getItems(player, tab, 0);
                for (int slot = 0; slot < page.size(); slot++) {
                    if (!DatabaseManager.isSlotLocked(player, tab, slot)) total += ModConfig.valueOf(page.get(slot), group);
                }
            }
            return total;
        }

        /** Takes every unlocked denomination item of the group and gives the change back; false, touching nothing, when the player has too little. */
        @Override
        public boolean spendCurrency(UUID player, String group, long amount) {
            long held = countCurrency(player, group);
            if (held < amount) return false;
            for (int tab = 0; tab < DatabaseManager.getUnlockedTabs(player); tab++) {
                List<ItemStack> page = DatabaseManager.getItems(player, tab, 0);
                for (int slot = 0; slot < page.size(); slot++) {
                    if (!DatabaseManager.isSlotLocked(player, tab, slot) && ModConfig.valueOf(page.get(slot), group) > 0) {
                        DatabaseManager.setItemInSlot(player, tab, slot, ItemStack.EMPTY);
                    }
                }
            }
            giveCurrency(player, group, held - amount);
            return true;
        }

        /** Deposits the amount as the fewest denomination items, largest first. */
        @Override
        public void giveCurrency(UUID player, String group, long amount) {
            List<ModConfig.CurrencyDenomination> denominations = ModConfig.get().currencyGroups.get(group).denominations.stream()
                .sorted(Comparator.comparingLong((ModConfig.CurrencyDenomination d) -> d.value).reversed()).toList();
            for (ModConfig.CurrencyDenomination denomination : denominations) {
                long count = amount / denomination.value;
                amount -= count * denomination.value;
                var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(denomination.item));
                for (; count > 0; count -= 64) DatabaseManager.deposit(player, new ItemStack(item, (int) Math.min(64, count)));
            }
        }

        @Override
        public void depositItemToWarehouse(ServerPlayer player, ItemStack stack) {
            DatabaseManager.deposit(player.getUUID(), stack.copy());
        }

        /** The warehouse's own menus are not part of this replacement; an online player's balances are pushed again. */
        @Override
        public void syncOpenMenusForPlayer(UUID player) {
            ServerPlayer online = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayer(player);
            if (online != null) ModPackets.sendCurrencyBalances(online);
        }
    }
}
