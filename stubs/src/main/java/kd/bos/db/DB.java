// Stand-in for the host platform: raw SQL on an embedded H2 database whose tables come from stubs-schema.sql.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.id.ID;

public class DB {
    private static Connection conn;

    /** The one connection to the in-memory database; the schema is created on first use. */
    public static synchronized Connection connection() {
        try {
            if (conn == null || conn.isClosed()) {
                conn = DriverManager.getConnection("jdbc:h2:mem:stubs;DB_CLOSE_DELAY=-1", "sa", "");
                try (InputStream in = DB.class.getResourceAsStream("/stubs-schema.sql")) {
                    if (in != null) {
                        String text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                        try (Statement st = conn.createStatement()) {
                            for (String sql : text.split(";")) {
                                if (!sql.replaceAll("--[^\n]*", "").trim().isEmpty()) {
                                    st.execute(sql);
                                }
                            }
                        }
                    }
                }
            }
            return conn;
        } catch (Exception e) {
            throw new IllegalStateException("embedded database: " + e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                    p = new java.sql.Timestamp(((java.util.Date) p).getTime());
                }
                ps.setObject(i + 1, p);
            }
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " -- " + sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object v = rs.getObject(i + 1);
                    if (v instanceof java.sql.Clob) {
                        v = rs.getString(i + 1);
                    }
                    r[i] = v;
                }
                rows.add(r);
            }
            Field[] fs = new Field[n];
            for (int i = 0; i < n; i++) {
                DataType t = DataType.AnyType;
                for (Object[] r : rows) {
                    if (r[i] != null) {
                        t = DataType.of(r[i]);
                        break;
                    }
                }
                fs[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), t);
            }
            return new DataSet(new RowMeta(fs), rows);
        });
    }

    /** Runs an insert/update/delete; returns the number of rows changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " -- " + sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static long genLongId(String table) {
        return ID.genLongId();
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static String genStringId(String table) {
        return String.valueOf(ID.genLongId());
    }
}
