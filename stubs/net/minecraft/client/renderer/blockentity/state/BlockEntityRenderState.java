// Stand-in for Minecraft's BlockEntityRenderState: what a renderer extracted from its block entity.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
    public int lightCoords;
}
