// Replacement of the warehouse mod's Platform: the one PlatformHelper of this game.
package com.rpgwarehouse.storage.platform;

public final class Platform {
    private static final PlatformHelper HELPER = new PlatformHelper();

    public static PlatformHelper get() {
        return HELPER;
    }
}
