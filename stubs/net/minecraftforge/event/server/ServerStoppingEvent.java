// Stand-in for Forge's ServerStoppingEvent.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Listeners on BUS get the server.
 */
public record ServerStoppingEvent(MinecraftServer getServer) {
    public static final EventBus<ServerStoppingEvent> BUS = new EventBus<>();
}
