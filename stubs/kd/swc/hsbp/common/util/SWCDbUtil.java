/*
 * Replacement for the salary library's raw SQL helper. Every route runs on one embedded H2
 * database, created from the schema in src/main/resources/swc-schema.sql.
 */
package kd.swc.hsbp.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Opens one shared in-memory H2 connection on first use and runs each semicolon-separated
 * statement of the schema script on it. Every update or execute then prepares its SQL on that
 * connection, with Date arguments passed as Timestamps.
 */
public final class SWCDbUtil {
    private static Connection connection;

    private SWCDbUtil() {
    }

    /** The embedded database, with its schema made on first use. */
    public static synchronized Connection getConnection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:swc;DB_CLOSE_DELAY=-1");
                try (InputStream in = SWCDbUtil.class.getResourceAsStream("/swc-schema.sql");
                     Statement statement = connection.createStatement()) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.trim().isEmpty()) {
                            statement.execute(sql);
                        }
                    }
                }
            }
            return connection;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("Cannot open the embedded database", e);
        }
    }

    public static int update(String route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(String route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i] instanceof Date ? new Timestamp(((Date) params[i]).getTime()) : params[i];
            statement.setObject(i + 1, param);
        }
        return statement;
    }
}
