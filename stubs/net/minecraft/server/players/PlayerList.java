// Stand-in for Minecraft's PlayerList: the online players, and every profile that ever joined (kept in the world's usercache.json).
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, NameAndId> known = new LinkedHashMap<>();
    private final Path cacheFile;

    public PlayerList(Path worldPath) {
        this.cacheFile = worldPath.resolve("usercache.json");
        try {
            if (Files.exists(cacheFile)) {
                List<NameAndId> saved = new Gson().fromJson(Files.readString(cacheFile), new TypeToken<List<NameAndId>>() { }.getType());
                saved.forEach(profile -> known.put(profile.id(), profile));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getScoreboardName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public Collection<NameAndId> getKnownProfiles() {
        return known.values();
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        known.put(player.getUUID(), new NameAndId(player.getUUID(), player.getScoreboardName()));
        try {
            Files.writeString(cacheFile, new Gson().toJson(new ArrayList<>(known.values())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Only closes the menu and drops the player from the list here, while Minecraft's
     * PlayerList.remove also saves the player and removes them from their level.
     */
    public void remove(ServerPlayer player) {
        player.closeContainer();
        players.remove(player);
    }
}
