package net.renvetor.meybee.common.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaxxer.hikari.pool.HikariPool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.renvetor.meybee.api.database.Database;
import net.renvetor.meybee.api.database.exception.DatabaseNotFoundException;
import net.renvetor.meybee.api.database.mapper.RowMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {

    @Test
    void databasesComeFromTheirProperties(@TempDir Path folder) throws Exception {
        Files.createDirectory(folder.resolve("templates"));
        Files.writeString(folder.resolve("connection.properties"), "host=127.0.0.1\nport=3306\nschema=meybee\nuser=root\n");
        // Settings shared by any database file that names this template with template=mariadb.
        Files.writeString(folder.resolve("templates/mariadb.properties"), "driverClassName=org.mariadb.jdbc.Driver\nmaximumPoolSize=2\n");
        Files.writeString(folder.resolve("main.properties"), "template=mariadb\njdbcUrl=jdbc:mariadb://${host}:${port}/${schema}\nusername=${user}\n");
        // redirect=main makes the key alias resolve to the same Database as main.
        Files.writeString(folder.resolve("alias.properties"), "redirect=main\n");
        // Port 1 on localhost has nothing to connect to, so building this pool fails.
        Files.writeString(folder.resolve("down.properties"), "jdbcUrl=jdbc:mariadb://127.0.0.1:1/meybee\n");
        HikariDatabaseProvider provider = new HikariDatabaseProvider(folder.toFile());
        // Only reads the files. According to the test's own comments, a Database is built on the
        // first getDatabase call for its key.
        provider.loadDatabases();

        // callers at once wait for the one build of a key
        Callable<Database> main = () -> provider.getDatabase("main");
        Callable<Database> alias = () -> provider.getDatabase("alias");
        // Four threads ask for two keys at once, and invokeAll returns only after all four have
        // finished.
        List<Future<Database>> requests = Executors.newFixedThreadPool(4).invokeAll(List.of(main, main, alias, alias));
        Database database = requests.get(0).get();
        for (Future<Database> request : requests) assertSame(database, request.get());
        // A key with no properties file throws DatabaseNotFoundException.
        assertThrows(DatabaseNotFoundException.class, () -> provider.getDatabase("missing"));
        // a failed build leaves the key known, so the next request builds it again
        assertThrows(HikariPool.PoolInitializationException.class, () -> provider.getDatabase("down"));
        assertThrows(HikariPool.PoolInitializationException.class, () -> provider.getDatabase("down"));

        String player = UUID.randomUUID().toString();
        // executeUpdate returns the number of affected rows. The null argument binds SQL NULL to
        // context.
        assertEquals(1, database.executeUpdate("INSERT INTO user_log(player, time, action, context) VALUES (?, ?, ?, ?)", player, 5L, "kick", null));
        assertEquals(1, database.executeUpdate("INSERT INTO user_log(player, time, action, context) VALUES (?, ?, ?, ?)", player, 9L, "ban", "spam"));
        String select = "SELECT * FROM user_log WHERE player=? ORDER BY time";
        RowMapper<String> action = resultSet -> resultSet.getString("action");
        // The RowMapper overload maps only the first row. Ordered by time, that is kick at time 5,
        // and with no rows the result is null.
        assertEquals("kick", database.executeQuery(select, action, player));
        assertNull(database.executeQuery(select, action, "nobody"));
        // mapRows maps every row in query order, giving 5 then 9.
        assertEquals(List.of(5L, 9L), database.mapRows(select, resultSet -> resultSet.getLong("time"), player));
        // map takes a function that may not throw SQLException, so the lambda wraps it.
        // String.valueOf turns the NULL context into the string "null".
        assertEquals(List.of("null", "spam"), database.map(select, resultSet -> {
            try {
                return String.valueOf(resultSet.getString("context"));
            } catch (SQLException exception) {
                throw new RuntimeException(exception);
            }
        }, player));
        List<String> actions = new ArrayList<>();
        // The cast selects the ResultSet-consumer overload, where the caller advances the cursor
        // itself with next().
        database.executeQuery(select, (ResultSet resultSet) -> {
            try {
                while (resultSet.next()) actions.add(resultSet.getString("action"));
            } catch (SQLException exception) {
                throw new RuntimeException(exception);
            }
        }, player);
        assertEquals(List.of("kick", "ban"), actions);

        // Returns the generated key of the inserted row.
        long id = database.executeUpdateWithReturningKey("INSERT INTO stat_resets(player, timestamp, category) VALUES (?, ?, ?)", player, 1L, "test");
        assertTrue(id > 0);
        // Deleting the rows this test created leaves the tables as they were for the next run. Two
        // rows go from user_log.
        assertEquals(2, database.executeUpdate("DELETE FROM user_log WHERE player=?", player));
        assertEquals(1, database.executeUpdate("DELETE FROM stat_resets WHERE id=?", id));
        // An SQL error on an unknown table is expected to surface as an unchecked exception.
        assertThrows(RuntimeException.class, () -> database.executeUpdate("DELETE FROM no_such_table"));
        database.printStats();
    }

    @Test
    void aMissingTemplatesFolderFails(@TempDir File folder) throws Exception {
        // Only connection.properties is written, with no templates folder beside it.
        Files.writeString(folder.toPath().resolve("connection.properties"), "host=127.0.0.1\n");
        assertThrows(NullPointerException.class, () -> new HikariDatabaseProvider(folder).loadDatabases());
    }
}
