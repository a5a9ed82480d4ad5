// Stand-in for the host platform: runs SQL on an in-memory H2 database holding the store's rows as tables t_<entity> with columns f<field>.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.Store;

public class DB {
    /**
     * The route is ignored in this stub: each call builds a fresh in-memory H2 database from the
     * store's rows, unlike the platform, which queries the database that the route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            for (String entity : Store.get().entities()) {
                copyTable(connection, entity);
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    return handler.handle(resultSet);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyTable(Connection connection, String entity) throws Exception {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicProperty> columns = new ArrayList<>();
        StringBuilder create = new StringBuilder("CREATE TABLE t_" + entity + " (");
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            String sqlType = sqlType(prop);
            if (sqlType != null) {
                create.append(columns.isEmpty() ? "" : ", ").append('f').append(prop.getName()).append(' ').append(sqlType);
                columns.add(prop);
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(create.append(')').toString());
        }
        String insert = "INSERT INTO t_" + entity + " VALUES (" + "?, ".repeat(columns.size() - 1) + "?)";
        try (PreparedStatement statement = connection.prepareStatement(insert)) {
            for (DynamicObject row : Store.get().rows(entity)) {
                for (int i = 0; i < columns.size(); i++) {
                    Object value = row.get(columns.get(i).getName());
                    value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                    statement.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
                }
                statement.executeUpdate();
            }
        }
    }

    private static String sqlType(DynamicProperty prop) {
        switch (prop.getKind()) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN";
            case "basedata":
                return "VARCHAR(200)";
            case "mulbasedata":
            case "entry":
                return null;
            default:
                return "VARCHAR(2000)";
        }
    }
}
