// Replacement of the warehouse mod's PlatformHelper: registers content into the game's registries, opens menus on both sides, and carries packets over a loopback that encodes and decodes them with the registered codecs.
package com.rpgwarehouse.storage.platform;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PlatformHelper {
    /** The size, in GUI pixels, of the window screens are laid out in. */
    public static final int SCREEN_WIDTH = 600;
    public static final int SCREEN_HEIGHT = 280;

    private final Set<String> registered = new HashSet<>();
    private final Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, ?>> serverbound = new HashMap<>();
    private final Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, ?>> clientbound = new HashMap<>();
    private final Map<Identifier, Receiver<?, ServerPlayer>> serverReceivers = new HashMap<>();
    private final Map<Identifier, Receiver<?, LocalPlayer>> clientReceivers = new HashMap<>();
    private int lastContainerId;

    private record Receiver<T, P>(StreamCodec<RegistryFriendlyByteBuf, T> codec, BiConsumer<T, P> handler) {
    }

    public interface MenuProvider {
        MenuType<?> getMenuType();

        void writeBuffer(RegistryFriendlyByteBuf buf);

        Component getDisplayName();

        AbstractContainerMenu createMenu(int syncId, Inventory inventory);
    }

    private void claim(String kind, Object id) {
        if (!registered.add(kind + " " + id)) throw new IllegalStateException("Duplicate " + kind + " registration: " + id);
    }

    public <T extends Block> Supplier<Block> registerBlock(String id, Supplier<T> factory) {
        Block block = BuiltInRegistries.BLOCK.register(Identifier.parse(id), factory.get());
        return () -> block;
    }

    public <T extends Item> Supplier<Item> registerItem(String id, Supplier<T> factory) {
        Item item = BuiltInRegistries.ITEM.register(Identifier.parse(id), factory.get());
        return () -> item;
    }

    public <T extends BlockEntity> Supplier<BlockEntityType<T>> registerBlockEntity(String id, Supplier<BlockEntityType<T>> factory) {
        claim("block entity", id);
        BlockEntityType<T> type = factory.get();
        return () -> type;
    }

    public <T extends BlockEntity> BlockEntityType<T> createBlockEntityType(BiFunction<BlockPos, BlockState, T> factory, Block... blocks) {
        return new BlockEntityType<>(factory, Set.of(blocks));
    }

    public <T extends AbstractContainerMenu> Supplier<MenuType<T>> registerMenu(String id, MenuType.MenuSupplier<T> factory) {
        claim("menu", id);
        MenuType<T> type = new MenuType<>(factory);
        return () -> type;
    }

    /**
     * Opens the provider's menu: the server menu, then, from the bytes writeBuffer wrote, the
     * client menu and the screen registered for its type on that player's client.
     */
    public void openMenu(ServerPlayer player, MenuProvider provider) {
        player.closeContainer();
        // One counter serves every player here and only counts up, while each of the game's
        // ServerPlayers cycles its own container ids from 1 to 100.
        int id = ++lastContainerId;
        AbstractContainerMenu serverMenu = provider.createMenu(id, player.getInventory());
        player.containerMenu = serverMenu;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        provider.writeBuffer(buf);
        Minecraft mc = Minecraft.getInstance();
        // The client menu and its screen are built inside this call, not later when an open-screen
        // packet reaches the client as in the game.
        mc.runAs(player.getUUID(), () -> {
            LocalPlayer client = mc.player;
            AbstractContainerMenu clientMenu = provider.getMenuType().factory().create(id, client.getInventory(), buf);
            client.containerMenu = clientMenu;
            client.screen = MenuScreens.create(clientMenu, client.getInventory(), provider.getDisplayName());
            client.screen.init(SCREEN_WIDTH, SCREEN_HEIGHT);
            serverMenu.clientMenu = clientMenu;
        });
    }

    public <T extends CustomPacketPayload> void registerS2CPayload(CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        claim("clientbound payload", type.id());
        clientbound.put(type.id(), codec);
    }

    public <T extends CustomPacketPayload> void registerC2SPayload(CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        claim("serverbound payload", type.id());
        serverbound.put(type.id(), codec);
    }

    public <T extends CustomPacketPayload> void registerServerReceiver(CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {
        claim("server receiver", type.id());
        serverReceivers.put(type.id(), new Receiver<>(codec, handler));
    }

    public <T extends CustomPacketPayload> void registerClientReceiver(CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec, BiConsumer<T, LocalPlayer> handler) {
        claim("client receiver", type.id());
        clientReceivers.put(type.id(), new Receiver<>(codec, handler));
    }

    /** Sends from the client of the player the host acts for to that player on the server. */
    public void sendToServer(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        deliver(serverbound, serverReceivers, payload, mc.serverPlayer());
    }

    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.runAs(player.getUUID(), () -> deliver(clientbound, clientReceivers, payload, mc.player));
    }

    @SuppressWarnings("unchecked")
    private static <P> void deliver(Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, ?>> sent, Map<Identifier, Receiver<?, P>> receivers, CustomPacketPayload payload, P target) {
        Identifier id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, Object> encoder = (StreamCodec<RegistryFriendlyByteBuf, Object>) sent.get(id);
        Receiver<Object, P> receiver = (Receiver<Object, P>) receivers.get(id);
        if (encoder == null || receiver == null) throw new IllegalStateException("Payload " + id + " is not registered on both sides");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        encoder.encode(buf, payload);
        // Encoding, decoding and the handler all run at once inside the sender's call, not on the
        // receiving side's thread after the packet has travelled.
        receiver.handler().accept(receiver.codec().decode(buf), target);
    }
}
