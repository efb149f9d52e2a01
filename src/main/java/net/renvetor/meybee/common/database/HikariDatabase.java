/*
 * Implements the Database interface on a HikariCP pool. Every query helper goes through run, which
 * borrows a connection, prepares the statement, binds the parameters and hands the statement to a
 * small function, closing both afterwards. executeQuery with a mapper builds on mapRows, as does
 * map, so they share one loop and one error path. SQL failures reach callers as RuntimeException
 * naming the SQL and the database key.
 */
package net.renvetor.meybee.common.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

import net.renvetor.meybee.api.Meybee;
import net.renvetor.meybee.api.database.Database;
import net.renvetor.meybee.api.database.mapper.RowMapper;

import org.jetbrains.annotations.NotNull;

/**
 * A HikariCP pool built from one database's properties (jdbcUrl, username, password, ...).
 * SQL errors of the query helpers are thrown as RuntimeException.
 */
public class HikariDatabase implements Database {

    private final String key;
    private final HikariDataSource dataSource;

    public HikariDatabase(Properties properties, String key) {
        this.key = key;
        HikariConfig config = new HikariConfig(properties);
        // Naming the pool after the key, such as meybee-main for key main, tells several pools
        // apart.
        config.setPoolName("meybee-" + key);
        this.dataSource = new HikariDataSource(config);
    }

    @Override
    @NotNull
    public Connection getConnection() throws SQLException {
        return this.dataSource.getConnection();
    }

    @Override
    @NotNull
    public Executor getExecutor() {
        // DEFAULT_EXECUTOR comes from the Database interface; this class adds no executor of its
        // own.
        return DEFAULT_EXECUTOR;
    }

    @Override
    public <T> T executeQuery(String sql, RowMapper<T> mapper, Object... params) {
        List<T> rows = this.mapRows(sql, mapper, params);
        // mapRows still maps every row, and only the first is returned; a query without rows gives
        // null.
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public void executeQuery(String sql, Consumer<ResultSet> consumer, Object... params) {
        // The ResultSet is closed as soon as the consumer returns, so the consumer must not keep
        // it.
        this.run(sql, Statement.NO_GENERATED_KEYS, statement -> {
            try (ResultSet resultSet = statement.executeQuery()) {
                consumer.accept(resultSet);
            }
            return null;
        }, params);
    }

    @Override
    public int executeUpdate(String sql, Object... params) {
        return this.run(sql, Statement.NO_GENERATED_KEYS, PreparedStatement::executeUpdate, params);
    }

    /**
     * Returns the first generated key, or -1 when the statement generated none.
     */
    @Override
    public long executeUpdateWithReturningKey(String sql, Object... params) {
        // Generated keys are requested when preparing, which getGeneratedKeys relies on; an insert
        // that created id 17 returns 17.
        return this.run(sql, Statement.RETURN_GENERATED_KEYS, statement -> {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : -1L;
            }
        }, params);
    }

    @Override
    public <T> List<T> mapRows(String sql, RowMapper<T> mapper, Object... params) {
        return this.run(sql, Statement.NO_GENERATED_KEYS, statement -> {
            List<T> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    rows.add(mapper.mapRow(resultSet));
                }
            }
            return rows;
        }, params);
    }

    @Override
    public <T> List<T> map(String sql, Function<ResultSet, T> mapper, Object... params) {
        // mapper::apply adapts the Function to a RowMapper, so both share the loop and error
        // handling of mapRows.
        return this.mapRows(sql, mapper::apply, params);
    }

    @Override
    public void printStats() {
        HikariPoolMXBean pool = this.dataSource.getHikariPoolMXBean();
        // Logs a snapshot of the pool counters, such as Database main: 2 active, 8 idle, 10 total,
        // 0 waiting.
        Meybee.getLogger().info("Database " + this.key + ": " + pool.getActiveConnections() + " active, "
                + pool.getIdleConnections() + " idle, " + pool.getTotalConnections() + " total, "
                + pool.getThreadsAwaitingConnection() + " waiting");
    }

    /**
     * Binds the parameters in order (1-based) and runs the statement on a pooled connection.
     */
    private <T> T run(String sql, int generatedKeys, StatementFunction<T> function, Object... params) {
        // try-with-resources closes the statement, then the connection, which returns it to the
        // pool even when the function throws.
        try (Connection connection = this.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql, generatedKeys)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC indexes start at 1: params[0] binds to the first placeholder, params[1] to
                // the second.
                statement.setObject(i + 1, params[i]);
            }
            return function.apply(statement);
        } catch (SQLException exception) {
            // Only SQLException is wrapped; runtime exceptions thrown by a mapper or consumer pass
            // through unchanged.
            throw new RuntimeException("Error executing " + sql + " on " + this.key, exception);
        }
    }

    private interface StatementFunction<T> {
        /**
         * Like Function, but allowed to throw SQLException, so the lambdas above can call JDBC
         * methods directly.
         */
        T apply(PreparedStatement statement) throws SQLException;
    }
}
