// Replacement of the warehouse mod's ModPackets: pushes the config, the theme and the currency balances to a player's client.
package com.rpgwarehouse.storage.network;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import com.rpgwarehouse.storage.client.WarehouseTheme;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.platform.Platform;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

public final class ModPackets {
    record ConfigSyncPayload(int columns, int rows, int maxListings, int maxShops) implements CustomPacketPayload {
        static final Type<ConfigSyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rpgwarehouse", "config_sync"));
        static final StreamCodec<RegistryFriendlyByteBuf, ConfigSyncPayload> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeInt(p.columns);
            buf.writeInt(p.rows);
            buf.writeInt(p.maxListings);
            buf.writeInt(p.maxShops);
        }, buf -> new ConfigSyncPayload(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt()));

        @Override
        public Type<ConfigSyncPayload> type() {
            return TYPE;
        }
    }

    record ThemePayload(String theme) implements CustomPacketPayload {
        static final Type<ThemePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rpgwarehouse", "sync_theme"));
        static final StreamCodec<RegistryFriendlyByteBuf, ThemePayload> CODEC = StreamCodec.of((buf, p) -> buf.writeUtf(p.theme), buf -> new ThemePayload(buf.readUtf()));

        @Override
        public Type<ThemePayload> type() {
            return TYPE;
        }
    }

    record BalancesPayload(Map<String, ClientCurrencyCache.Entry> balances) implements CustomPacketPayload {
        static final Type<BalancesPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rpgwarehouse", "currency_balances"));
        static final StreamCodec<RegistryFriendlyByteBuf, BalancesPayload> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeInt(p.balances.size());
            p.balances.forEach((group, entry) -> {
                buf.writeUtf(group);
                buf.writeLong(entry.warehouse);
                buf.writeLong(entry.inventory);
                buf.writeUtf(entry.iconItem);
            });
        }, buf -> {
            Map<String, ClientCurrencyCache.Entry> balances = new LinkedHashMap<>();
            for (int i = buf.readInt(); i > 0; i--) balances.put(buf.readUtf(), new ClientCurrencyCache.Entry(buf.readLong(), buf.readLong(), buf.readUtf()));
            return new BalancesPayload(balances);
        });

        @Override
        public Type<BalancesPayload> type() {
            return TYPE;
        }
    }

    static {
        Platform.get().registerS2CPayload(ConfigSyncPayload.TYPE, ConfigSyncPayload.CODEC);
        Platform.get().registerClientReceiver(ConfigSyncPayload.TYPE, ConfigSyncPayload.CODEC, (p, player) -> {
            ModConfig config = ModConfig.get();
            config.columns = p.columns;
            config.rows = p.rows;
            config.maxMarketplaceListingsPerShop = p.maxListings;
            config.maxMarketplacesPerPlayer = p.maxShops;
        });
        Platform.get().registerS2CPayload(ThemePayload.TYPE, ThemePayload.CODEC);
        Platform.get().registerClientReceiver(ThemePayload.TYPE, ThemePayload.CODEC, (p, player) -> WarehouseTheme.activeTheme = WarehouseTheme.byName(p.theme));
        Platform.get().registerS2CPayload(BalancesPayload.TYPE, BalancesPayload.CODEC);
        Platform.get().registerClientReceiver(BalancesPayload.TYPE, BalancesPayload.CODEC, (p, player) -> ClientCurrencyCache.setBalances(p.balances));
    }

    public static void sendConfigSync(ServerPlayer player) {
        ModConfig config = ModConfig.get();
        Platform.get().sendToPlayer(player, new ConfigSyncPayload(config.columns, config.rows, config.maxMarketplaceListingsPerShop, config.maxMarketplacesPerPlayer));
    }

    public static void sendSyncTheme(ServerPlayer player, String theme) {
        Platform.get().sendToPlayer(player, new ThemePayload(theme));
    }

    /** Each group's value in the warehouse and in the inventory, with its first denomination as the icon. */
    public static void sendCurrencyBalances(ServerPlayer player) {
        Map<String, ClientCurrencyCache.Entry> balances = new LinkedHashMap<>();
        Inventory inventory = player.getInventory();
        ModConfig.get().currencyGroups.forEach((group, currency) -> {
            long carried = 0;
            for (int i = 0; i < inventory.getContainerSize(); i++) carried += ModConfig.valueOf(inventory.getItem(i), group);
            long stored = RPGWarehouseMod.getAPI().countCurrency(player.getUUID(), group);
            balances.put(group, new ClientCurrencyCache.Entry(stored, carried, currency.denominations.get(0).item));
        });
        Platform.get().sendToPlayer(player, new BalancesPayload(balances));
    }
}
