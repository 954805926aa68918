// Replacement of the warehouse mod's ClientCurrencyCache: the balances the server last sent to each player's client.
package com.rpgwarehouse.storage.client;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class ClientCurrencyCache {
    private static final Map<UUID, Map<String, Entry>> BALANCES = new HashMap<>();

    public static class Entry {
        public long warehouse;
        public long inventory;
        public String iconItem;

        public Entry(long warehouse, long inventory, String iconItem) {
            this.warehouse = warehouse;
            this.inventory = inventory;
            this.iconItem = iconItem;
        }

        public long total() {
            return warehouse + inventory;
        }
    }

    /** The balances of the client's player, by currency group. */
    public static Map<String, Entry> getBalances() {
        return BALANCES.getOrDefault(Minecraft.getInstance().player.getUUID(), Map.of());
    }

    public static void setBalances(Map<String, Entry> balances) {
        BALANCES.put(Minecraft.getInstance().player.getUUID(), new LinkedHashMap<>(balances));
    }
}
