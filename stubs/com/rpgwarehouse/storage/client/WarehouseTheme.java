// Replacement of the warehouse mod's WarehouseTheme: the GUI colours, set by the theme the server syncs.
package com.rpgwarehouse.storage.client;

public class WarehouseTheme {
    public static final WarehouseTheme DEFAULT = new WarehouseTheme(0xFF404040, 0xFF000000, 0xFFB0B0B0, 0xFFC6C6C6, 0xFF000000, 0xFFFFFFFF, 0xFF555555, 0xFF8B8B8B, 0xFF373737, 0xFFFFFFFF, 0xFFA0A0A0, 0xFF555555);
    public static final WarehouseTheme DARK = new WarehouseTheme(0xFFE0E0E0, 0xFFFFFFFF, 0xFF909090, 0xFF2B2B2B, 0xFF000000, 0xFF4A4A4A, 0xFF151515, 0xFF1E1E1E, 0xFF0A0A0A, 0xFF3C3C3C, 0xFF3A3A3A, 0xFF252525);
    public static WarehouseTheme activeTheme = DEFAULT;

    public final int textColor, textActiveColor, textInactiveColor;
    public final int panelBg, panelBorder, panelHighlight, panelShadow;
    public final int slotBg, slotShadow, slotHighlight;
    public final int buttonBg, buttonDisabledBg;

    private WarehouseTheme(int textColor, int textActiveColor, int textInactiveColor, int panelBg, int panelBorder, int panelHighlight, int panelShadow,
            int slotBg, int slotShadow, int slotHighlight, int buttonBg, int buttonDisabledBg) {
        this.textColor = textColor;
        this.textActiveColor = textActiveColor;
        this.textInactiveColor = textInactiveColor;
        this.panelBg = panelBg;
        this.panelBorder = panelBorder;
        this.panelHighlight = panelHighlight;
        this.panelShadow = panelShadow;
        this.slotBg = slotBg;
        this.slotShadow = slotShadow;
        this.slotHighlight = slotHighlight;
        this.buttonBg = buttonBg;
        this.buttonDisabledBg = buttonDisabledBg;
    }

    public static WarehouseTheme byName(String name) {
        return "dark".equals(name) ? DARK : DEFAULT;
    }
}
