// Stand-in for Minecraft's Player: a named player with an inventory, an open menu and a permission level.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final String name;
    private final int permissionLevel;
    private final Inventory inventory = new Inventory(this);
    /** The open menu, or null while only the inventory is shown. */
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, UUID uuid, String name, int permissionLevel) {
        super(level, uuid);
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public int permissions() {
        return permissionLevel;
    }

    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public String getScoreboardName() {
        return name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** Chat lines are encoded as for the client, then printed as "[name] text". */
    public void sendSystemMessage(Component message) {
        System.out.println("[" + name + "] " + message.encode());
    }
}
