// Stand-in for Minecraft's ServerLevel: the server's level, which sends block changes to the client level.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    /** The client's copy of this level, or null while no client watches it. */
    public Level clientLevel;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** Every chunk of this small world is loaded. */
    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (clientLevel == null) return;
        BlockEntity entity = getBlockEntity(pos);
        clientLevel.applyBlockUpdate(pos, getBlockState(pos), entity != null ? entity.getUpdatePacket() : null);
    }
}
