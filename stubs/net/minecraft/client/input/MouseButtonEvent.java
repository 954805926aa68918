// Stand-in for Minecraft's MouseButtonEvent: a mouse click's position, button and modifier keys.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    /** Bit 1 is GLFW's shift modifier. */
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }
}
