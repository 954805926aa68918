// Stand-in for Minecraft's MapColor: a block's colour on maps (not drawn here).
package net.minecraft.world.level.material;

public record MapColor(int color) {
    public static final MapColor COLOR_BLACK = new MapColor(0x191919);
}
