// Stand-in for Minecraft's Entity: something with an id, a level and a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class Entity {
    private final UUID uuid;
    protected Level level;
    protected double x, y, z;
    protected float yRot, xRot;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public abstract String getScoreboardName();

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /**
     * Gives formatted text here, while Minecraft's Entity.position returns a Vec3.
     */
    public String position() {
        return String.format("%.1f, %.1f, %.1f in %s", x, y, z, level.dimension().identifier());
    }
}
