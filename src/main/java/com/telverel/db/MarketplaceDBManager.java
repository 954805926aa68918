/*
 * Keeps a SQLite registry of player shops keyed by world and block position, plus a log of admin
 * actions. init must run first: it opens the one static connection, creates both tables if needed
 * and copies every shop row into an in-memory map. registerShop and deregisterShop write to the
 * database and then mirror the change in that map. The shop read methods consult only the map,
 * never the database. Most public methods first call isReady and return a fixed fallback without a
 * connection, and close empties the map and closes the connection.
 */
package com.telverel.db;

import com.rpgwarehouse.storage.db.DatabaseManager;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MarketplaceDBManager {

    /**
     * Shared by every query method; it stays null until init obtains a connection, so isReady is
     * false before then.
     */
    private static Connection connection;
    private static File dbFile;

    // RAM-Cache der registrierten Shops, Schlüssel: welt:x:y:z -> Besitzer
    private static final Map<String, UUID> registeredShopsCache = new ConcurrentHashMap<>();

    /**
     * Initialisiert die Datenbank im Welt-Verzeichnis des Servers.
     */
    public static void init(Path worldPath) {
        try {
            DatabaseManager.ensureDriverLoaded(worldPath);

            File dbDir = new File(worldPath.toFile(), "rpg_marketplace");
            if (!dbDir.exists()) {
                dbDir.mkdirs();
            }

            dbFile = new File(dbDir, "marketplace_db.db");
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();

            // Any failure from here on is printed by the catch below and not rethrown, so callers
            // learn of it only through isReady.
            connection = DatabaseManager.getSQLiteConnection(url);
            createTables();
            // Runs after createTables so the SELECT works on a freshly created, empty database
            // file.
            loadShopsIntoCache();

            System.out.println("[RPG Marketplace] SQLite Database initialized successfully.");
        } catch (Exception e) {
            System.err.println("[RPG Marketplace] Failed to initialize database:");
            e.printStackTrace();
        }
    }

    /**
     * Lädt alle Shops aus der Datenbank in den RAM-Cache.
     */
    private static void loadShopsIntoCache() {
        // Cleared before the readiness check so a failed reload never leaves stale entries behind.
        registeredShopsCache.clear();
        if (!isReady()) return;

        String query = "SELECT owner_uuid, world_id, x, y, z FROM player_shops";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                // Key layout world:x:y:z, for example "minecraft:overworld:10:64:-5".
                // registerShop, deregisterShop and isShopRegistered must build keys in exactly
                // this form or lookups miss.
                String key = rs.getString("world_id") + ":" + rs.getInt("x") + ":" + rs.getInt("y") + ":" + rs.getInt("z");
                registeredShopsCache.put(key, UUID.fromString(rs.getString("owner_uuid")));
            }
            System.out.println("[RPG Marketplace] Loaded " + registeredShopsCache.size() + " shops into memory cache.");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static boolean isReady() {
        try {
            // An error while checking the connection state counts as not ready rather than
            // propagating.
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public static void close() {
        registeredShopsCache.clear();
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                System.out.println("[RPG Marketplace] SQLite Database connection closed.");
            }
        } catch (SQLException e) {
            System.err.println("[RPG Marketplace] Error closing database:");
            e.printStackTrace();
        }
    }

    private static void createTables() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // The primary key over world and coordinates allows at most one owner per block
            // position.
            String sqlShops = "CREATE TABLE IF NOT EXISTS player_shops (" +
                    "owner_uuid VARCHAR(36), " +
                    "world_id VARCHAR(64), " +
                    "x INT, y INT, z INT, " +
                    "PRIMARY KEY (world_id, x, y, z))";
            stmt.execute(sqlShops);

            // The timestamp defaults to the insert time, and getPlayerAuditLogs orders by it.
            String sqlAudit = "CREATE TABLE IF NOT EXISTS marketplace_audit_logs (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "admin_name VARCHAR(255), " +
                    "action VARCHAR(255), " +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
            stmt.execute(sqlAudit);
        }
    }

    /**
     * Registriert einen Shop in der Datenbank und im RAM-Cache.
     */
    public static boolean registerShop(UUID ownerUuid, String worldId, int x, int y, int z) {
        if (!isReady()) return false;

        // Upsert: registering an occupied position replaces its owner instead of failing. The
        // cache put below overwrites the same way, so the two stay in step.
        String query = "INSERT INTO player_shops (owner_uuid, world_id, x, y, z) VALUES (?, ?, ?, ?, ?) " +
                "ON CONFLICT(world_id, x, y, z) DO UPDATE SET owner_uuid = excluded.owner_uuid";

        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, ownerUuid.toString());
            ps.setString(2, worldId);
            ps.setInt(3, x);
            ps.setInt(4, y);
            ps.setInt(5, z);
            ps.executeUpdate();

            // The cache is touched only after executeUpdate returns, so a failed insert leaves the
            // map unchanged.
            String key = worldId + ":" + x + ":" + y + ":" + z;
            registeredShopsCache.put(key, ownerUuid);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Löscht einen Shop aus der Datenbank und dem RAM-Cache.
     */
    public static boolean deregisterShop(String worldId, int x, int y, int z) {
        if (!isReady()) return false;

        String query = "DELETE FROM player_shops WHERE world_id = ? AND x = ? AND y = ? AND z = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, worldId);
            ps.setInt(2, x);
            ps.setInt(3, y);
            ps.setInt(4, z);
            int affected = ps.executeUpdate();
            // The key is removed only when a row was actually deleted. Deregistering an unknown
            // position returns false and leaves the map alone.
            if (affected > 0) {
                String key = worldId + ":" + x + ":" + y + ":" + z;
                registeredShopsCache.remove(key);
            }
            return affected > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Prüft über den RAM-Cache; ohne Datenbankverbindung gilt jeder Shop als registriert.
     */
    public static boolean isShopRegistered(String worldId, int x, int y, int z) {
        if (!isReady()) return true;
        String key = worldId + ":" + x + ":" + y + ":" + z;
        // Answered from the hash map without a database round trip.
        return registeredShopsCache.containsKey(key);
    }

    /**
     * Counts by scanning every cached owner, so the cost grows with the total number of shops, not
     * with this owner's count.
     */
    public static int countActiveShops(UUID ownerUuid) {
        if (!isReady()) return 0;
        int count = 0;
        for (UUID uuid : registeredShopsCache.values()) {
            if (uuid.equals(ownerUuid)) count++;
        }
        return count;
    }

    public static List<ShopCoords> getPlayerShops(UUID ownerUuid) {
        List<ShopCoords> list = new ArrayList<>();
        if (!isReady()) return list;

        for (Map.Entry<String, UUID> entry : registeredShopsCache.entrySet()) {
            if (entry.getValue().equals(ownerUuid)) {
                // The world id holds a ':' itself (minecraft:overworld), so only the last three
                // colons split the key.
                String[] parts = entry.getKey().split(":(?=[^:]*(:[^:]*){0,2}$)");
                // Worked split for "minecraft:overworld:10:64:-5": the colon after "minecraft" is
                // followed by three more colons, so it is not split. The next three colons are
                // split, giving ["minecraft:overworld", "10", "64", "-5"]. Any key that does not
                // yield four parts is skipped.
                if (parts.length == 4) {
                    list.add(new ShopCoords(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
                }
            }
        }
        return list;
    }

    public static List<ShopRecord> getAllShops() {
        List<ShopRecord> list = new ArrayList<>();
        if (!isReady()) return list;

        for (Map.Entry<String, UUID> entry : registeredShopsCache.entrySet()) {
            // Same split as in getPlayerShops. A world id without a colon also gives four parts,
            // for example "world:1:2:3" becomes ["world", "1", "2", "3"].
            String[] parts = entry.getKey().split(":(?=[^:]*(:[^:]*){0,2}$)");
            if (parts.length == 4) {
                list.add(new ShopRecord(entry.getValue(), parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
            }
        }
        return list;
    }

    public static void logAudit(String adminName, String action) {
        if (!isReady()) return;
        String query = "INSERT INTO marketplace_audit_logs (admin_name, action) VALUES (?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, adminName);
            ps.setString(2, action);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<String> getPlayerAuditLogs(String playerName, int page, int pageSize) {
        List<String> logs = new ArrayList<>();
        if (!isReady()) return logs;
        // Page numbers start at 1: page 3 with pageSize 10 gives offset 20, so rows 21 to 30 of
        // the newest-first list are returned.
        int offset = (page - 1) * pageSize;
        // Both sides are lowercased, so a row matches case-insensitively when the action text
        // contains the name anywhere or when the admin name equals it.
        String query = "SELECT admin_name, action, timestamp FROM marketplace_audit_logs WHERE LOWER(action) LIKE ? OR LOWER(admin_name) = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, "%" + playerName.toLowerCase() + "%");
            ps.setString(2, playerName.toLowerCase());
            ps.setInt(3, pageSize);
            ps.setInt(4, offset);
            try (ResultSet rs = ps.executeQuery()) {
                // The pattern is applied in the JVM's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while (rs.next()) {
                    String admin = rs.getString("admin_name");
                    String action = rs.getString("action");
                    Timestamp ts = rs.getTimestamp("timestamp");
                    // Each entry reads "[yyyy-MM-dd HH:mm:ss] Admin <admin>: <action>".
                    logs.add(String.format("[%s] Admin %s: %s", sdf.format(new Date(ts.getTime())), admin, action));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return logs;
    }

    // --- Datenstrukturen ---

    public static class ShopCoords {
        /**
         * A shop position without its owner, as returned by getPlayerShops, where the caller
         * already knows the owner.
         */
        public final String worldId;
        public final int x, y, z;
        public ShopCoords(String worldId, int x, int y, int z) {
            this.worldId = worldId; this.x = x; this.y = y; this.z = z;
        }
    }

    /**
     * A shop position together with its owner, as returned by getAllShops across all owners.
     */
    public static class ShopRecord {
        public final UUID ownerUuid;
        public final String worldId;
        public final int x, y, z;
        public ShopRecord(UUID ownerUuid, String worldId, int x, int y, int z) {
            this.ownerUuid = ownerUuid; this.worldId = worldId; this.x = x; this.y = y; this.z = z;
        }
    }
}
