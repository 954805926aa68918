// Stand-in for Minecraft's AbstractContainerScreen: draws a menu's panel, slots, labels and tooltips, and routes clicks and keys as the game does.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> {
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_INVENTORY = 69;

    protected final T menu;
    protected final Component title;
    protected final Inventory playerInventory;
    protected int imageWidth;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;
    public int width;
    public int height;
    protected Font font;
    protected Slot hoveredSlot;
    private final List<Object> widgets = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {
        this.menu = menu;
        this.playerInventory = playerInventory;
        this.title = title;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /** Lays the screen out at the given size, as the game does when it opens or resizes it. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = Minecraft.getInstance().font;
        widgets.clear();
        renderables.clear();
        init();
    }

    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** Takes input but is drawn by the screen itself. */
    protected void addWidget(EditBox widget) {
        widgets.add(widget);
    }

    protected void addRenderableWidget(Renderable widget) {
        widgets.add(widget);
        renderables.add(widget);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable widget : renderables) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        hoveredSlot = null;
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        for (Slot slot : menu.slots) {
            graphics.fakeItem(slot.getItem(), slot.x, slot.y);
            graphics.itemDecorations(font, slot.getItem(), slot.x, slot.y);
            if (isHovering(slot, mouseX, mouseY)) {
                hoveredSlot = slot;
                graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0x80FFFFFF);
            }
        }
        extractLabels(graphics, mouseX, mouseY);
        graphics.fakeItem(menu.getCarried(), mouseX - leftPos - 8, mouseY - topPos - 8);
        graphics.itemDecorations(font, menu.getCarried(), mouseX - leftPos - 8, mouseY - topPos - 8);
        graphics.pose().popMatrix();
        extractTooltip(graphics, mouseX, mouseY);
    }

    /** No world is drawn behind the screen: a plain dark backdrop stands for it. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF202020);
    }

    /** Labels are drawn relative to the panel's top-left corner. */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Only the title is drawn; the game also draws the player inventory label here.
        graphics.text(font, title, 8, 6, 0xFF404040, false);
    }

    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
            graphics.setComponentTooltipForNextFrame(font, getTooltipFromContainerItem(hoveredSlot.getItem()), mouseX, mouseY);
        }
    }

    protected List<Component> getTooltipFromContainerItem(net.minecraft.world.item.ItemStack stack) {
        // Only the item's name is given, while the game's tooltip also carries further lines such
        // as lore and enchantments.
        return List.of(stack.getHoverName());
    }

    private boolean isHovering(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - leftPos;
        double y = mouseY - topPos;
        return x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17;
    }

    /** Widgets first, then the slot under the mouse, whose click goes to the server's menu. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (Object widget : widgets) {
            if (widget instanceof Button button && button.mouseClicked(event, doubleClick)) return true;
            if (widget instanceof EditBox box && box.mouseClicked(event, doubleClick)) {
                // Focus is only ever set: other boxes keep theirs and clicking elsewhere clears
                // none, unlike the game, which keeps one focused widget.
                box.setFocused(true);
                return true;
            }
        }
        // The server menu gets the click directly and at once, not through a packet; dragging,
        // double-click collecting and throwing by clicking outside the panel are not handled.
        for (Slot slot : menu.slots) {
            if (isHovering(slot, event.x(), event.y())) {
                ServerPlayer player = Minecraft.getInstance().serverPlayer();
                if (player.containerMenu != null && player.containerMenu.containerId == menu.containerId) {
                    player.containerMenu.clicked(slot.index, event.button(), event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP, player);
                }
                return true;
            }
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the focused text field, and the inventory key (E) left over closes the screen. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == KEY_ESCAPE) {
            onClose();
            return true;
        }
        if (focused().map(box -> box.keyPressed(event)).orElse(false)) return true;
        // The inventory key is fixed to E rather than read from key bindings, and hotbar number
        // keys and the drop key do nothing on a hovered slot, unlike the game.
        if (event.key() == KEY_INVENTORY) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return focused().map(box -> box.charTyped(event)).orElse(false);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    private java.util.Optional<EditBox> focused() {
        return widgets.stream().filter(w -> w instanceof EditBox box && box.isFocused()).map(w -> (EditBox) w).findFirst();
    }

    /** Closes the screen and the menu on both sides, as the close packet does. */
    public void onClose() {
        Minecraft mc = Minecraft.getInstance();
        mc.player.screen = null;
        mc.player.containerMenu = null;
        ServerPlayer player = mc.serverPlayer();
        if (player != null) player.closeContainer();
    }
}
