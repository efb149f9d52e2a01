/*
 * Turns the current ResultSet row into one value, letting SQLException propagate.
 */
package net.renvetor.meybee.api.database.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowMapper<T> {
    T mapRow(ResultSet resultSet) throws SQLException;
}
