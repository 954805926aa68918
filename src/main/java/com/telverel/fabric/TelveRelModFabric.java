/*
 * Hooks the mod into Fabric startup: it runs the common init, registers marketplace commands on
 * each command registration event, and ties the marketplace database to the server's lifetime.
 */
package com.telverel.fabric;

import com.telverel.TelveRelMod;
import com.telverel.command.MarketplaceCommands;
import com.telverel.db.MarketplaceDBManager;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;

import net.fabricmc.api.ModInitializer;
import net.minecraft.world.level.storage.LevelResource;

public class TelveRelModFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        TelveRelMod.init();
        
        CommandRegistrationEvent.EVENT.register((dispatcher, registryAccess, selection) -> {
            MarketplaceCommands.register(dispatcher);
        });
        
        LifecycleEvent.SERVER_STARTING.register(server -> {
            // Opened on server start because the path comes from that server's world root; closed
            // again on stop.
            MarketplaceDBManager.init(server.getWorldPath(LevelResource.ROOT));
        });
        
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            MarketplaceDBManager.close();
        });
    }
}
