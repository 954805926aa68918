// Stand-in for Minecraft's MinecraftServer: the world folder, the overworld, the player list and the commands.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Holds one world folder, overworld, player list and command set; getLevel finds only the
 * overworld, giving null for other dimensions.
 */
public class MinecraftServer {
    private final Path worldPath;
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final PlayerList playerList;
    private final Commands commands = new Commands();

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        this.playerList = new PlayerList(worldPath);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The overworld; other dimensions are absent. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return overworld.dimension().equals(dimension) ? overworld : null;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Commands getCommands() {
        return commands;
    }
}
