// Stand-in for Minecraft's ModelFeatureRenderer: only the crumbling overlay type, passed along.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public static class CrumblingOverlay {
    }
}
