// Stand-in for Minecraft's UUIDUtil: the UUID codec.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.UUID;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.of(UUID::toString, o -> UUID.fromString((String) o));
}
