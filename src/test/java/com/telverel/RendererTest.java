package com.telverel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RendererTest extends HostTest {
    private static final Pattern AT = Pattern.compile("\\[render\\] (item|text) (.*) at \\(([-\\d.]+), ([-\\d.]+), ([-\\d.]+)\\)");

    /** What the renderer submitted: kind, what, x, y, z. */
    private List<Matcher> render() {
        return run("render 2 64 2").lines().map(AT::matcher).filter(Matcher::matches).toList();
    }

    private static double radius(Matcher item) {
        return Math.hypot(Double.parseDouble(item.group(3)) - 0.5, Double.parseDouble(item.group(5)) - 0.5);
    }

    @Test
    void theListedItemsFloatAboveTheShop() {
        aliceShop();
        assertTrue(run("render 2 64 2").contains("the renderer submitted nothing"));
        run("deposit Alice minecraft:diamond 1", "deposit Alice minecraft:apple 1", "deposit Alice minecraft:chest 1", "deposit Alice minecraft:obsidian 1", "deposit Alice minecraft:iron_ingot 1");
        list(0, 0, 5, "emerald");
        Matcher one = render().get(0);
        assertEquals("1 Diamond (GROUND)", one.group(2));
        assertEquals(0, radius(one), 0.01);
        assertEquals(1.25, Double.parseDouble(one.group(4)), 0.06);
        list(1, 1, 5, "emerald");
        List<Matcher> items = render().stream().filter(m -> m.group(1).equals("item")).toList();
        assertEquals(2, items.size());
        items.forEach(item -> assertEquals(0.25, radius(item), 0.01));
        for (int slot = 2; slot < 5; slot++) list(slot, slot, 5, "emerald");
        items = render().stream().filter(m -> m.group(1).equals("item")).toList();
        assertEquals(5, items.size());
        items.forEach(item -> assertEquals(0.35, radius(item), 0.01));
    }

    @Test
    void bundleModeLabelsThePriceWhileBrowseModeShowsOneLine() {
        aliceShop();
        run("deposit Alice minecraft:diamond 1", "deposit Alice minecraft:apple 1");
        list(0, 0, 5, "emerald");
        list(1, 1, 7, "gold");
        List<String> texts = render().stream().filter(m -> m.group(1).equals("text")).map(m -> m.group(2)).toList();
        assertEquals(List.of("\"§e12 Emeralds\" colour FFFFA500", "\"Right-click for details\" colour FFFFA500"), texts);
        run("hold Alice 0", "use Alice 2 64 2");
        texts = render().stream().filter(m -> m.group(1).equals("text")).map(m -> m.group(2)).toList();
        assertEquals(List.of("\"Browse Items\" colour FFFFA500"), texts);
    }
}
