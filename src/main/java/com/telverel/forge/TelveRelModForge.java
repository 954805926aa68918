/*
 * Forge entry point. The constructor runs the shared mod setup and hooks the server events, and on
 * a physical client it also adds client setup listeners on the mod bus.
 */
package com.telverel.forge;

import com.telverel.TelveRelMod;
import com.telverel.forge.client.TelveRelModForgeClient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("telverel")
public class TelveRelModForge {

    public TelveRelModForge() {
        TelveRelMod.init();
        ForgeEvents.register();

        // This check keeps client-only classes from loading on a dedicated server, where they are
        // absent.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            BusGroup modBus = FMLJavaModLoadingContext.get().getModBusGroup();
            TelveRelModForgeClient.registerClient(modBus);
        }
    }
}
