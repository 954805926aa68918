// Stand-in for Forge's ServerStartingEvent.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Listeners on BUS get the server.
 */
public record ServerStartingEvent(MinecraftServer getServer) {
    public static final EventBus<ServerStartingEvent> BUS = new EventBus<>();
}
