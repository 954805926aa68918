// Stand-in for Minecraft's BlockBehaviour: block properties (id, hardness).
package net.minecraft.world.level.block.state;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;

/**
 * Properties keep only the id and the destroy time, while Minecraft's also keep explosion
 * resistance, map colour, occlusion and more.
 */
public abstract class BlockBehaviour {
    public static class Properties {
        ResourceKey<Block> id;
        float destroyTime;

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties mapColor(MapColor color) {
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties noOcclusion() {
            return this;
        }

        public float destroyTime() {
            return destroyTime;
        }
    }
}
