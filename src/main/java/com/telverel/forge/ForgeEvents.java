/*
 * Connects server lifecycle events to the marketplace. Command registration hands the dispatcher
 * to MarketplaceCommands, server start opens the marketplace database under the world's root
 * folder, and server stop closes it.
 */
package com.telverel.forge;

import com.telverel.command.MarketplaceCommands;
import com.telverel.db.MarketplaceDBManager;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class ForgeEvents {
    public static void register() {
        // One instance backs all three listeners. Each call adds another set of listeners, so this
        // should run only once.
        ForgeEvents events = new ForgeEvents();
        RegisterCommandsEvent.BUS.addListener(events::onCommandsRegister);
        ServerStartingEvent.BUS.addListener(events::onServerStarting);
        ServerStoppingEvent.BUS.addListener(events::onServerStopping);
    }

    public void onCommandsRegister(RegisterCommandsEvent event) {
        MarketplaceCommands.register(event.getDispatcher());
    }

    public void onServerStarting(ServerStartingEvent event) {
        // LevelResource.ROOT resolves to the save folder of the world being started, so the
        // database is kept with that world.
        MarketplaceDBManager.init(event.getServer().getWorldPath(LevelResource.ROOT));
    }

    public void onServerStopping(ServerStoppingEvent event) {
        MarketplaceDBManager.close();
    }
}
