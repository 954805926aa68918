/*
 * Sets up the common side: registers registry content first, then the network packets, then prints
 * a startup line.
 */
package com.telverel;

import com.telverel.network.MarketplacePackets;
import com.telverel.registry.MarketplaceRegistry;

public class TelveRelMod {
    public static final String MOD_ID = "telverel";
    
    public static void init() {
        MarketplaceRegistry.init();
        MarketplacePackets.register();
        System.out.println("[RPG Marketplace] Common Mod initialized.");
    }
}
