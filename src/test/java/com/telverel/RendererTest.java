package com.telverel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RendererTest extends HostTest {
    private static final Pattern AT = Pattern.compile("\\[render\\] (item|text) (.*) at \\(([-\\d.]+), ([-\\d.]+), ([-\\d.]+)\\)");

    /** What the renderer submitted of one kind (item or text): what, x, y, z. */
    private List<Matcher> render(String kind) {
        return run("render 2 64 2").lines().map(AT::matcher).filter(m -> m.matches() && m.group(1).equals(kind)).toList();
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
        Matcher one = render("item").get(0);
        assertEquals("1 Diamond (GROUND)", one.group(2));
        assertEquals(0, radius(one), 0.01);
        assertEquals(1.25, Double.parseDouble(one.group(4)), 0.06);
        list(1, 1, 5, "emerald");
        List<Matcher> items = render("item");
        assertEquals(2, items.size());
        items.forEach(item -> assertEquals(0.25, radius(item), 0.01));
        for (int slot = 2; slot < 5; slot++) list(slot, slot, 5, "emerald");
        items = render("item");
        assertEquals(5, items.size());
        items.forEach(item -> assertEquals(0.35, radius(item), 0.01));
    }

    @Test
    void bundleModeLabelsThePriceWhileBrowseModeShowsOneLine() {
        twoListings();
        List<String> texts = render("text").stream().map(m -> m.group(2)).toList();
        assertEquals(List.of("\"§e12 Emeralds\" colour FFFFA500", "\"Right-click for details\" colour FFFFA500"), texts);
        run("hold Alice 0", "use Alice 2 64 2");
        texts = render("text").stream().map(m -> m.group(2)).toList();
        assertEquals(List.of("\"Browse Items\" colour FFFFA500"), texts);
    }
}
