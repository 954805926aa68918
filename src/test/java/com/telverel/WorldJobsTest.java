package com.telverel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.telverel.block.entity.MarketplaceShopBlockEntity;
import com.telverel.client.MarketplaceShopScreen;
import com.telverel.db.MarketplaceDBManager;
import com.telverel.inventory.MarketplaceShopMenu;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class WorldJobsTest extends HostTest {
    private BlockState block(int x) {
        return host.server().overworld().getBlockState(new BlockPos(x, 64, 2));
    }

    @Test
    void tagTurnsObsidianIntoANamedRegisteredShop() {
        aliceShop();
        run("give Bob telverel:shop_tag", "hold Bob 0", "setblock 5 64 2 minecraft:obsidian", "use Bob 5 64 2");
        assertEquals(id("Alice"), shop().getOwnerUuid());
        assertEquals("Alice", shop().getOwnerName());
        assertEquals("Corner Store", shop().getShopName());
        MarketplaceShopBlockEntity bobs = (MarketplaceShopBlockEntity) host.server().overworld().getBlockEntity(new BlockPos(5, 64, 2));
        assertEquals("Bob's Shop", bobs.getShopName());
        assertTrue(MarketplaceDBManager.isShopRegistered("minecraft:overworld", 5, 64, 2));
        // The client's copy carries the owner too.
        var clientShop = (MarketplaceShopBlockEntity) Minecraft.getInstance().level.getBlockEntity(SHOP);
        assertEquals(id("Alice"), clientShop.getOwnerUuid());
    }

    @Test
    void shopLimitRefusesAtTheLimitAndLeavesTheObsidian() {
        aliceShop();
        String out = run("setblock 5 64 2 minecraft:obsidian", "hold Alice 0", "use Alice 5 64 2", "setblock 8 64 2 minecraft:obsidian", "use Alice 8 64 2");
        assertTrue(out.contains("You have reached the shop limit (2/2)."), out);
        assertTrue(block(8).is(Blocks.OBSIDIAN));
        assertEquals(2, MarketplaceDBManager.countActiveShops(id("Alice")));

        // A limit of zero or less still allows one shop.
        ModConfig.get().maxMarketplacesPerPlayer = 0;
        run("give Bob telverel:shop_tag", "hold Bob 0", "use Bob 8 64 2", "setblock 11 64 2 minecraft:obsidian");
        assertTrue(run("use Bob 11 64 2").contains("(1/1)"));
    }

    @Test
    void tagSwitchesModesForTheOwnerOnly() {
        aliceShop();
        assertTrue(run("hold Alice 0", "use Alice 2 64 2").contains("Shop mode: Browse"));
        assertTrue(shop().isBrowseMode());
        assertTrue(((MarketplaceShopBlockEntity) Minecraft.getInstance().level.getBlockEntity(SHOP)).isBrowseMode());
        assertTrue(run("give Bob telverel:shop_tag", "hold Bob 0", "use Bob 2 64 2").contains("[Bob] Only the shop owner can manage this shop."));
        assertTrue(shop().isBrowseMode());
        assertTrue(run("use Alice 2 64 2").contains("Shop mode: Bundle"));
    }

    @Test
    void emptyHandOpensTheShopMenuAndScreen() {
        aliceShop();
        run("use Alice 2 64 2", "use Bob 2 64 2");
        assertInstanceOf(MarketplaceShopScreen.class, client("Alice").screen);
        assertTrue(serverMenu("Alice").isOwner);
        assertTrue(((MarketplaceShopMenu) client("Alice").containerMenu).isOwner);
        assertFalse(serverMenu("Bob").isOwner);
        assertEquals("Corner Store", ((MarketplaceShopMenu) client("Bob").containerMenu).shopName);
    }

    @Test
    void aShopTheDatabaseDoesNotKnowTurnsBackIntoAChest() {
        aliceShop();
        String out = run("setblock 5 64 2 telverel:shop", "use Bob 5 64 2");
        assertTrue(out.contains("[Bob] This shop was closed by an admin.") && out.contains("use -> FAIL"), out);
        assertTrue(block(5).is(Blocks.CHEST));
        assertTrue(Minecraft.getInstance().level.getBlockState(new BlockPos(5, 64, 2)).is(Blocks.CHEST));
    }

    @Test
    void onlyTheOwnerOrAnAdminMakesMiningProgress() {
        aliceShop();
        run("setblock 5 64 2 telverel:shop");
        for (Level level : new Level[] {host.server().overworld(), Minecraft.getInstance().level}) {
            boolean server = !level.isClientSide();
            for (String name : new String[] {"Alice", "Admin", "Bob"}) {
                Player player = server ? player(name) : client(name);
                float progress = level.getBlockState(SHOP).getBlock().getDestroyProgress(level.getBlockState(SHOP), player, level, SHOP);
                assertEquals(!name.equals("Bob"), progress > 0, name + (server ? " on the server" : " on the client"));
            }
        }
        // An unregistered shop breaks for anyone on the server.
        var unregistered = new BlockPos(5, 64, 2);
        var level = host.server().overworld();
        assertTrue(level.getBlockState(unregistered).getBlock().getDestroyProgress(level.getBlockState(unregistered), player("Bob"), level, unregistered) > 0);
        assertTrue(run("break Bob 2 64 2").contains("Bob makes no progress"));
    }

    @Test
    void aBrokenShopBecomesAChestAndReleasesItsListings() {
        aliceShop();
        run("deposit Alice minecraft:diamond 3");
        list(0, 0, 5, "emerald");
        assertTrue(DatabaseManager.isSlotLocked(id("Alice"), 0, 0));
        String out = run("break Admin 2 64 2");
        assertTrue(out.contains("[Alice] Your shop Corner Store at 2, 64, 2 was broken."), out);
        assertTrue(block(2).is(Blocks.CHEST));
        assertFalse(DatabaseManager.isSlotLocked(id("Alice"), 0, 0));
        assertEquals(0, MarketplaceDBManager.countActiveShops(id("Alice")));
    }

    @Test
    void aRestartKeepsTheShopItsModesAndListings() {
        aliceShop();
        run("deposit Alice minecraft:diamond 3", "hold Alice 0", "use Alice 2 64 2");
        list(0, 0, 5, "emerald");
        shop().setAutoRefill(true);
        run("restart");
        assertEquals("Corner Store", shop().getShopName());
        assertEquals(id("Alice"), shop().getOwnerUuid());
        assertTrue(shop().isBrowseMode() && shop().isAutoRefill());
        assertTrue(shop().isSlotActive(0));
        assertEquals(5, shop().getSlotPrice(0));
        assertEquals(3, shop().getSlotCachedStack(0).getCount());
        run("use Bob 2 64 2");
        assertInstanceOf(MarketplaceShopScreen.class, client("Bob").screen);
    }

    @Test
    void adminCommandsAreForGamemastersAndFindPlayersWhoLeft() throws Exception {
        aliceShop();
        assertTrue(run("Bob /rpg_marketplace admin list-shops").contains("[Bob] Unknown or incomplete command"));
        run("leave Alice");
        String out = run("Admin /rpg_marketplace admin list-shops", "Admin /rpg_marketplace admin list-shops Alice", "Admin /rpg_marketplace admin list-shops Ghost");
        assertTrue(out.contains("World: minecraft:overworld | Pos: 2, 64, 2"), out);
        assertTrue(out.contains("Shops owned by Alice:") && out.contains("- Pos: 2, 64, 2 | World: minecraft:overworld"), out);
        assertTrue(out.contains("[Admin] Player not found."), out);

        out = run("Admin /rpg_marketplace admin max-shops", "console /rpg_marketplace admin max-shops 5");
        assertTrue(out.contains("Max shops per player: 2") && out.contains("Set max shops per player to 5"), out);
        assertTrue(Files.readString(dir.resolve("config/rpgwarehouse.json")).contains("\"maxMarketplacesPerPlayer\": 5"));
    }

    @Test
    void closeShopUnlocksDeregistersClearsAndAudits() {
        aliceShop();
        run("deposit Alice minecraft:diamond 3");
        list(0, 0, 5, "emerald");
        DatabaseManager.lockSlot(id("Alice"), 0, 9, "Kept by the warehouse");
        String out = run("Admin /rpg_marketplace admin close-shop Alice", "Admin /rpg_marketplace admin audit-log Alice");
        assertTrue(out.contains("Closed 1 shop(s) owned by Alice.") && out.contains("[Alice] An admin has closed your marketplace shops."), out);
        assertTrue(out.contains("Admin Admin: Closed shop of Alice at minecraft:overworld (2,64,2)"), out);
        assertTrue(block(2).is(Blocks.AIR));
        assertFalse(DatabaseManager.isSlotLocked(id("Alice"), 0, 0));
        assertTrue(DatabaseManager.isSlotLocked(id("Alice"), 0, 9));
        assertTrue(run("Admin /rpg_marketplace admin close-shop Alice").contains("Alice has no shops to close."));
    }

    @Test
    void teleportMovesAnAdminAboveTheShopButNotTheConsole() {
        aliceShop();
        String out = run("Admin /rpg_marketplace admin teleport-to-shop Alice", "where Admin", "console /rpg_marketplace admin teleport-to-shop Alice");
        assertTrue(out.contains("Admin is at 2.5, 65.0, 2.5"), out);
        assertTrue(out.contains("[Server] Teleport failed: A player is required to run this command here"), out);
    }

    @Test
    void auditLogPagesHoldTenEntries() {
        aliceShop();
        for (int i = 0; i < 11; i++) run("Admin /rpg_marketplace admin teleport-to-shop Alice");
        assertEquals(10, run("Admin /rpg_marketplace admin audit-log Alice").split("Teleported to shop of Alice", -1).length - 1);
        assertEquals(1, run("Admin /rpg_marketplace admin audit-log Alice 2").split("Teleported to shop of Alice", -1).length - 1);
        assertTrue(run("Admin /rpg_marketplace admin audit-log Alice 3").contains("No audit log entries for Alice on page 3."));
        assertTrue(run("Admin /rpg_marketplace admin audit-log Alice 0").contains("Integer must not be less than 1, found 0"));
    }
}
