package com.telverel;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telverel.block.entity.MarketplaceShopBlockEntity;
import com.telverel.client.MarketplacePacketsClient;
import com.telverel.example.ExampleHost;
import com.telverel.inventory.MarketplaceShopMenu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Each test gets a fresh world in the example host, which loads the mod as Fabric does unless a test class says otherwise. */
abstract class HostTest {
    static final BlockPos SHOP = new BlockPos(2, 64, 2);

    @TempDir
    Path dir;
    ExampleHost host;

    String loader() {
        return "fabric";
    }

    @BeforeEach
    void startHost() throws IOException {
        host = new ExampleHost(loader(), dir);
    }

    @AfterEach
    void stopHost() {
        host.stopServer();
    }

    /** Runs the action lines and returns what they printed; a failed action fails the test. */
    String run(String... lines) {
        String out = capture(() -> {
            for (String line : lines) host.perform(line);
        });
        assertFalse(out.contains("[host] action failed"), out);
        return out;
    }

    static String capture(Runnable task) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            task.run();
        } finally {
            System.setOut(console);
        }
        console.print(out.toString(StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Alice's shop at SHOP, with Bob and an operator Admin online; Alice holds the tag in slot 0 and an empty slot 8. */
    void aliceShop() {
        run("join Alice", "join Bob", "join Admin op", "give Alice telverel:shop_tag 1 Corner Store",
            "setblock 2 64 2 minecraft:obsidian", "use Alice 2 64 2", "hold Alice 8", "hold Bob 8");
    }

    /** Alice's shop in bundle mode with 3 diamonds at 5 emerald and 2 apples at 7 gold listed. */
    void twoListings() {
        aliceShop();
        run("deposit Alice minecraft:diamond 3", "deposit Alice minecraft:apple 2");
        list(0, 0, 5, "emerald");
        list(1, 1, 7, "gold");
    }

    /** Lists warehouse slot (tab 0) in shop slot through the owner's client, as the confirm button does. */
    String list(int shopSlot, int slot, long price, String currency) {
        return capture(() -> as("Alice", () -> MarketplacePacketsClient.sendSetShopListing(SHOP, shopSlot, 0, slot, price, currency, false)));
    }

    void as(String name, Runnable task) {
        Minecraft.getInstance().runAs(id(name), task);
    }

    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    MarketplaceShopBlockEntity shop() {
        return (MarketplaceShopBlockEntity) host.server().overworld().getBlockEntity(SHOP);
    }

    ServerPlayer player(String name) {
        return host.server().getPlayerList().getPlayer(id(name));
    }

    static LocalPlayer client(String name) {
        return Minecraft.getInstance().players.get(id(name));
    }

    MarketplaceShopMenu serverMenu(String name) {
        return (MarketplaceShopMenu) player(name).containerMenu;
    }
}
