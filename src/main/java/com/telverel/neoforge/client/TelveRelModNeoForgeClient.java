/*
 * Client-side setup hook that calls the marketplace client packet registration.
 */
package com.telverel.neoforge.client;

import com.telverel.client.MarketplacePacketsClient;

public class TelveRelModNeoForgeClient {

    public static void initClient() {
        MarketplacePacketsClient.registerClient();
    }
}
