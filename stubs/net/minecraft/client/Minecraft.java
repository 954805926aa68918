// Stand-in for Minecraft's Minecraft (the client): its level, one LocalPlayer per joined player, the one the host acts for, and the integrated server.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The player the host acts for at this moment. */
    public LocalPlayer player;
    public ClientLevel level;
    public final Font font = new Font();
    public final Map<UUID, LocalPlayer> players = new LinkedHashMap<>();
    private MinecraftServer server;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The host is single-threaded: the task runs now. */
    public void execute(Runnable task) {
        task.run();
    }

    public MinecraftServer getSingleplayerServer() {
        return server;
    }

    public void setSingleplayerServer(MinecraftServer server) {
        this.server = server;
    }

    /** The server's side of the player the host acts for. */
    public ServerPlayer serverPlayer() {
        return server.getPlayerList().getPlayer(player.getUUID());
    }

    /** Runs the task as the given player's client. */
    public void runAs(UUID id, Runnable task) {
        LocalPlayer previous = player;
        player = players.get(id);
        try {
            task.run();
        } finally {
            player = previous;
        }
    }
}
