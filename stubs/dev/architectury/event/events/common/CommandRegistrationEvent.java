// Stand-in for Architectury's CommandRegistrationEvent: fired when a server builds its command dispatcher.
package dev.architectury.event.events.common;

import com.mojang.brigadier.CommandDispatcher;

import dev.architectury.event.Event;

import net.minecraft.commands.CommandSourceStack;

public interface CommandRegistrationEvent {
    Event<CommandRegistrationEvent> EVENT = new Event<>(CommandRegistrationEvent.class);

    /** The build context and the command selection are not modelled and arrive as null. */
    void register(CommandDispatcher<CommandSourceStack> dispatcher, Object registryAccess, Object selection);
}
