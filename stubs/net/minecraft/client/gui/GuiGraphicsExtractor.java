// Stand-in for Minecraft's GuiGraphicsExtractor: paints GUI fills, text and item placeholders into an image.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    // DejaVu Sans Mono at 10 pt is 6 px per character, matching Font.width.
    private static final java.awt.Font AWT_FONT = new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 10);
    // Capital letters are about 7 px tall, so the baseline sits 7 px below the top of the text.
    private static final int BASELINE = 7;

    private final BufferedImage image;
    private final Graphics2D g;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int width, int height) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        this.g = image.createGraphics();
        g.setFont(AWT_FONT);
    }

    public BufferedImage image() {
        return image;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Fills the rectangle between the two corners, blending the colour over what is there. */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        Vector2f a = pose.transformPosition(new Vector2f(x1, y1));
        Vector2f b = pose.transformPosition(new Vector2f(x2, y2));
        int left = Math.round(Math.min(a.x, b.x));
        int top = Math.round(Math.min(a.y, b.y));
        int right = Math.round(Math.max(a.x, b.x));
        int bottom = Math.round(Math.max(a.y, b.y));
        if (right <= left || bottom <= top) {
            return;
        }
        g.setColor(new Color(argb, true));
        g.fillRect(left, top, right - left, bottom - top);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector2f p = pose.transformPosition(new Vector2f(x, y));
        int px = Math.round(p.x);
        int py = Math.round(p.y) + BASELINE;
        // Callers often pass plain RGB; an alpha byte of 0 means opaque here.
        int argb = (color >>> 24) == 0 ? color | 0xFF000000 : color;
        if (shadow) {
            g.setColor(new Color((argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2), true));
            g.drawString(text, px + 1, py + 1);
        }
        g.setColor(new Color(argb, true));
        g.drawString(text, px, py);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        centeredText(font, text.getString(), centerX, y, color);
    }

    /** Draws a 16x16 square coloured from the item id, in place of the item's model. */
    public void fakeItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }
        String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        // Spread the hash bits so similar ids still get clearly different hues.
        float hue = ((id.hashCode() * 0x9E3779B9) >>> 16) / 65536f;
        int rgb = Color.HSBtoRGB(hue, 0.55f, 0.85f) & 0xFFFFFF;
        fill(x, y, x + 16, y + 16, 0xFF000000 | ((rgb & 0xFEFEFE) >> 1));
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | rgb);
    }

    /** Draws the stack count at the bottom-right of the item square when it is above 1. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.isEmpty() || stack.getCount() <= 1) {
            return;
        }
        String count = String.valueOf(stack.getCount());
        text(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF, true);
    }

    /**
     * Draws the tooltip right away, since screens call this last in a frame. It sits at
     * (x + 12, y - 12), flipped left or pushed down if it would leave the image.
     */
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        if (lines.isEmpty()) {
            return;
        }
        int w = 0;
        for (Component line : lines) {
            w = Math.max(w, font.width(line));
        }
        int h = lines.size() * 10 - 1;
        int tx = x + 12;
        int ty = Math.max(4, y - 12);
        if (tx + w + 4 > image.getWidth()) {
            tx = Math.max(4, x - 12 - w);
        }
        fill(tx - 4, ty - 4, tx + w + 4, ty + h + 4, 0xF0100010);
        fill(tx - 3, ty - 3, tx + w + 3, ty + h + 3, 0xFF5000A0);
        fill(tx - 2, ty - 2, tx + w + 2, ty + h + 2, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) {
            text(font, lines.get(i), tx, ty + i * 10, i == 0 ? 0xFFFFFFFF : 0xFFAAAAAA, true);
        }
    }

    public void nextStratum() {
        // Nothing to do: the image is painted in call order, so later calls already sit above.
    }
}
