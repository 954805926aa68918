// Stand-in for Minecraft's AbstractContainerMenu: slots, the carried stack, clicks, shift-moves and the sync of changed slots to the client's menu.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    /** On the server, the same menu on the player's client, which broadcastChanges keeps in step. */
    public AbstractContainerMenu clientMenu;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int slotIndex);

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /** Copies each slot that changed since the last call, and the carried stack, to the client's menu. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (i < lastSlots.size() && lastSlots.get(i).equals(stack)) continue;
            if (i < lastSlots.size()) lastSlots.set(i, stack.copy());
            else lastSlots.add(stack.copy());
            if (clientMenu != null && i < clientMenu.slots.size()) clientMenu.slots.get(i).set(stack.copy());
        }
        if (clientMenu != null) clientMenu.setCarried(carried.copy());
    }

    /** Button 0 picks up or places the whole stack, button 1 half of it or one item; QUICK_MOVE is a shift-click. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (input == ContainerInput.QUICK_MOVE) {
            if (slot.mayPickup(player)) quickMoveStack(player, slotId);
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (inSlot.isEmpty() || !slot.mayPickup(player)) return;
            int taken = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
            carried = inSlot.copyWithCount(taken);
            slot.setByPlayer(inSlot.getCount() == taken ? ItemStack.EMPTY : inSlot.copyWithCount(inSlot.getCount() - taken));
            slot.onTake(player, carried);
        } else if (slot.mayPlace(carried)) {
            if (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int placed = Math.min(carried.getMaxStackSize() - inSlot.getCount(), button == 0 ? carried.getCount() : 1);
                if (placed <= 0) return;
                slot.setByPlayer(carried.copyWithCount(inSlot.getCount() + placed));
                carried.shrink(placed);
                if (carried.isEmpty()) carried = ItemStack.EMPTY;
            } else if (slot.mayPickup(player)) {
                slot.setByPlayer(carried);
                carried = inSlot;
            }
        }
    }

    /** Merges into matching stacks, then fills empty slots, in [start, end), backwards when reverse; true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack in = slot.getItem();
                if (!slot.mayPlace(stack)) continue;
                if (pass == 0 ? in.isEmpty() || !ItemStack.isSameItemSameComponents(in, stack) : !in.isEmpty()) continue;
                int count = Math.min(stack.getMaxStackSize() - in.getCount(), stack.getCount());
                if (count <= 0) continue;
                slot.set(stack.copyWithCount(in.getCount() + count));
                stack.shrink(count);
                moved = true;
            }
        }
        return moved;
    }

    /** A stack still carried when the menu closes goes back to the inventory. */
    public void removed(Player player) {
        if (!carried.isEmpty()) player.getInventory().add(carried);
        carried = ItemStack.EMPTY;
    }
}
