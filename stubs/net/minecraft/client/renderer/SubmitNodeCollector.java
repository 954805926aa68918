// Stand-in for Minecraft's SubmitNodeCollector: records each item and text submitted, with its position in block space, and prints it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Unlike the game's collector, which queues nodes for drawing, this one only records and prints a
 * line per submission, ignoring light, shadow and outline arguments.
 */
public class SubmitNodeCollector {
    public final List<String> submitted = new ArrayList<>();

    public void submitItem(PoseStack poseStack, ItemStack stack, ItemDisplayContext context, int lightCoords) {
        record("item " + stack + " (" + context + ") at " + at(poseStack, 0, 0));
    }

    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        record(String.format("text \"%s\" colour %08X at %s", text.text(), color, at(poseStack, x, y)));
    }

    private void record(String line) {
        submitted.add(line);
        System.out.println("[render] " + line);
    }

    private static String at(PoseStack poseStack, float x, float y) {
        Vector3f p = poseStack.last().transformPosition(new Vector3f(x, y, 0));
        return String.format("(%.2f, %.2f, %.2f)", p.x, p.y, p.z);
    }
}
