// Stand-in for Minecraft's EditBox: a one-line text field that takes typed characters.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox implements Renderable {
    private static final int KEY_BACKSPACE = 259;

    public boolean visible = true;

    private final Font font;
    private int x;
    private int y;
    private int width;
    private final int height;
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean focused;
    private String value = "";

    /**
     * The message argument is dropped, unlike the game's EditBox, which keeps it as the widget's
     * message.
     */
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public String getValue() {
        return value;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        int textX = x;
        int textY = y;
        int room = width;
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
            textX = x + 4;
            textY = y + (height - 8) / 2;
            room = width - 8;
        }
        String shown = focused ? value + "_" : value;
        // Keep the end of the text (where typing happens) in view when it is too long.
        while (!shown.isEmpty() && font.width(shown) > room) {
            shown = shown.substring(1);
        }
        g.text(font, shown, textX, textY, 0xFFE0E0E0, true);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return visible && event.x() >= x && event.y() >= y && event.x() < x + width && event.y() < y + height;
    }

    public boolean keyPressed(KeyEvent event) {
        // Only backspace is handled; the game's EditBox also moves a cursor and handles delete,
        // arrows, home, end, select-all, copy and paste.
        if (!visible || !focused || event.key() != KEY_BACKSPACE) {
            return false;
        }
        if (!value.isEmpty()) {
            value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
        }
        return true;
    }

    public boolean charTyped(CharacterEvent event) {
        int cp = event.codepoint();
        if (!visible || !focused || Character.isISOControl(cp) || value.length() >= maxLength) {
            return false;
        }
        // Characters always go at the end, since no cursor is kept.
        value += Character.toString(cp);
        return true;
    }
}
