// Stand-in for Minecraft's LocalPlayer: a player on the client, with the screen it has open.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    /** The open screen, or null. */
    public AbstractContainerScreen<?> screen;

    public LocalPlayer(ClientLevel level, UUID uuid, String name, int permissionLevel) {
        super(level, uuid, name, permissionLevel);
    }
}
