// Stand-in for Minecraft's ValueInput: reads named values from a CompoundTag, with defaults for missing ones.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * A class reading from one plain CompoundTag with no registry lookup, while Minecraft's ValueInput
 * is an interface.
 */
public class ValueInput {
    private final CompoundTag tag;

    public ValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        return Optional.ofNullable(tag.get(key)).map(codec::decode);
    }

    public String getStringOr(String key, String fallback) {
        return tag.get(key) instanceof String s ? s : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return tag.get(key) instanceof Boolean b ? b : fallback;
    }

    public int getIntOr(String key, int fallback) {
        return tag.get(key) instanceof Integer i ? i : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return tag.get(key) instanceof Long l ? l : fallback;
    }

    public ValueInput childOrEmpty(String key) {
        return new ValueInput(tag.get(key) instanceof CompoundTag child ? child : new CompoundTag());
    }
}
