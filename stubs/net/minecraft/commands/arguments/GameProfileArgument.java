// Stand-in for Minecraft's GameProfileArgument: a player name, resolved against every player who has joined the server.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.players.NameAndId;

public class GameProfileArgument implements ArgumentType<String> {
    public static GameProfileArgument gameProfile() {
        return new GameProfileArgument();
    }

    @Override
    public String parse(StringReader reader) {
        return reader.readUnquotedString();
    }

    /** The profiles with that name, ignoring case; empty when nobody of that name has joined. */
    public static Collection<NameAndId> getGameProfiles(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String wanted = context.getArgument(name, String.class);
        return context.getSource().getServer().getPlayerList().getKnownProfiles().stream()
            .filter(profile -> profile.name().equalsIgnoreCase(wanted)).toList();
    }
}
