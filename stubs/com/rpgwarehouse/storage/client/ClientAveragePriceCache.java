// Replacement of the warehouse mod's ClientAveragePriceCache: average market prices for item tooltips.
package com.rpgwarehouse.storage.client;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class ClientAveragePriceCache {
    /** No price statistics reach this replacement, so no line is added. */
    public static void appendAveragePriceTooltip(ItemStack stack, List<Component> tooltip) {
    }
}
