/*
 * Declares a SQL database handle: raw connection access, an executor for database work, and
 * helpers that run parameterized queries and updates and turn result rows into values.
 */
package net.renvetor.meybee.api.database;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.database.mapper.RowMapper;

import org.jetbrains.annotations.NotNull;

public interface Database {

    /**
     * One cached pool shared by every Database. It starts threads on demand, names them "meybee
     * database #0", "#1" and so on, and logs any throwable that escapes a task as a warning with
     * the thread name.
     */
    Executor DEFAULT_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
            .setNameFormat("meybee database #%d")
            .setUncaughtExceptionHandler((t, e) -> Meybee.getLogger().log(Level.WARNING, "An error occurred while executing a database task in " + t.getName(), e))
            .build());

    @NotNull
    Connection getConnection() throws SQLException;

    @NotNull
    Executor getExecutor();

    <T> T executeQuery(String sql, RowMapper<T> mapper, Object... params);

    void executeQuery(String sql, Consumer<ResultSet> consumer, Object... params);

    int executeUpdate(String sql, Object... params);

    long executeUpdateWithReturningKey(String sql, Object... params);

    <T> List<T> mapRows(String sql, RowMapper<T> mapper, Object... params);

    <T> List<T> map(String sql, Function<ResultSet, T> mapper, Object... params);

    void printStats();
}
