// Stand-in for Minecraft's SoundEvents: the two sounds the shop tag plays.
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent ENCHANTMENT_TABLE_USE = new SoundEvent("block.enchantment_table.use");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent("entity.experience_orb.pickup");
}
