// Stand-in for Minecraft's Component: literal or translatable text, translated from the lang files when read.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public final class Component {
    private final String text;
    private final Object[] args;
    private final boolean translatable;

    private Component(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    public static Component literal(String text) {
        return new Component(text, new Object[0], false);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args, true);
    }

    public String getString() {
        return translatable ? Language.format(text, args) : text;
    }

    /** The text as sent to a client. The game's encoder takes only text, numbers, booleans and components as arguments. */
    public String encode() {
        for (Object arg : args) {
            if (arg != null && !(arg instanceof String || arg instanceof Number || arg instanceof Boolean || arg instanceof Component)) {
                throw new IllegalArgumentException("Failed to encode message " + text + ": argument of type " + arg.getClass().getName());
            }
        }
        return getString();
    }

    public FormattedCharSequence getVisualOrderText() {
        return new FormattedCharSequence(getString());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Component c && c.getString().equals(getString());
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}
