// Replacement of the warehouse mod's ModConfig: warehouse size, marketplace limits and currency groups, with defaults, saved as JSON.
package com.rpgwarehouse.storage.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public class ModConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Where the config is read from and saved to. */
    public static Path file = Path.of("run", "config", "rpgwarehouse.json");
    private static ModConfig instance;

    public int columns = 9;
    public int rows = 6;
    public int maxMarketplaceListingsPerShop = 10;
    public int maxMarketplacesPerPlayer = 2;
    public Map<String, CurrencyGroup> currencyGroups = new LinkedHashMap<>();

    {
        currencyGroups.put("emerald", new CurrencyGroup(List.of(new CurrencyDenomination("minecraft:emerald", 1), new CurrencyDenomination("minecraft:emerald_block", 9))));
        currencyGroups.put("gold", new CurrencyGroup(List.of(new CurrencyDenomination("minecraft:gold_nugget", 1), new CurrencyDenomination("minecraft:gold_ingot", 9))));
    }

    public static class CurrencyGroup {
        public List<CurrencyDenomination> denominations;

        public CurrencyGroup(List<CurrencyDenomination> denominations) {
            this.denominations = denominations;
        }
    }

    public static class CurrencyDenomination {
        public String item;
        public long value;

        public CurrencyDenomination(String item, long value) {
            this.item = item;
            this.value = value;
        }
    }

    /** The saved config, or the defaults when none is saved. */
    public static synchronized ModConfig get() {
        if (instance == null) {
            try {
                instance = Files.exists(file) ? GSON.fromJson(Files.readString(file), ModConfig.class) : new ModConfig();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public static void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(get()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Forgets the loaded config, so the next get() reads the file again. */
    public static synchronized void reload() {
        instance = null;
    }

    /** What the stack is worth in the group: its count times its denomination's value, or 0. */
    public static long valueOf(ItemStack stack, String group) {
        if (stack.isEmpty() || !get().currencyGroups.containsKey(group)) return 0;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return get().currencyGroups.get(group).denominations.stream().filter(d -> d.item.equals(id)).findFirst().map(d -> d.value * stack.getCount()).orElse(0L);
    }
}
