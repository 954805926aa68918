// Stand-in for Minecraft's ItemStack: an item, a count and its data components (here the custom name).
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    /**
     * Writes only the id, the count and the custom name as a flat tag, while Minecraft's codec
     * keeps every component under its own key.
     */
    public static final Codec<ItemStack> CODEC = Codec.of(stack -> {
        CompoundTag tag = new CompoundTag();
        tag.put("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        tag.put("count", stack.count);
        if (stack.has(DataComponents.CUSTOM_NAME)) tag.put("custom_name", stack.getHoverName().getString());
        return tag;
    }, data -> {
        CompoundTag tag = (CompoundTag) data;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse((String) tag.get("id"))), (Integer) tag.get("count"));
        if (tag.get("custom_name") instanceof String name) stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    });

    /** Count first; an empty stack is the count 0 alone. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of((buf, stack) -> {
        // Writes a plain int count, the item id as text and only the custom name, while Minecraft
        // writes a VarInt count, a registry id and the whole component patch.
        buf.writeInt(stack.getCount());
        if (stack.isEmpty()) return;
        buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.item).toString());
        buf.writeBoolean(stack.has(DataComponents.CUSTOM_NAME));
        if (stack.has(DataComponents.CUSTOM_NAME)) buf.writeUtf(stack.getHoverName().getString());
    }, buf -> {
        int count = buf.readInt();
        if (count <= 0) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(buf.readUtf())), count);
        if (buf.readBoolean()) stack.set(DataComponents.CUSTOM_NAME, Component.literal(buf.readUtf()));
        return stack;
    });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void shrink(int amount) {
        this.count -= amount;
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.putAll(components);
        return copy;
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public Component getHoverName() {
        Object name = components.get(DataComponents.CUSTOM_NAME);
        return name != null ? (Component) name : Component.translatable(getItem().getDescriptionId());
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    @Override
    public String toString() {
        return getCount() + " " + getHoverName().getString();
    }

    /**
     * Compares count, item and components here, while Minecraft's ItemStack keeps identity
     * equality and offers ItemStack.matches instead.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack s && s.getCount() == getCount() && isSameItemSameComponents(this, s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getItem(), getCount());
    }
}
