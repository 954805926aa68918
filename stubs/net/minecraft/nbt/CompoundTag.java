// Stand-in for Minecraft's CompoundTag: named values (strings, numbers, booleans, nested tags).
package net.minecraft.nbt;

import java.util.LinkedHashMap;

public class CompoundTag extends LinkedHashMap<String, Object> {
}
