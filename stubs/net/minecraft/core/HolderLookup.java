// Stand-in for Minecraft's HolderLookup: only the Provider type, passed along and never read.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
