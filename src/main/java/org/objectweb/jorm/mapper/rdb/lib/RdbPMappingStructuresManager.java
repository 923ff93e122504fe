package org.objectweb.jorm.mapper.rdb.lib;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.jorm.api.PExceptionIO;

/**
 * Collects the table columns that the class mappings declare and creates the tables that the
 * database does not hold yet. A table that exists is kept as it is, so two classes may share one.
 */
public class RdbPMappingStructuresManager {

    private final Connection connection;

    /**
     * Per class name, per table name, the column definitions in declaration order.
     */
    private final Map<String, Map<String, List<String>>> columns = new LinkedHashMap<>();
    private final Map<String, Map<String, List<String>>> primaryKeys = new LinkedHashMap<>();

    public RdbPMappingStructuresManager(Connection connection) {
        this.connection = connection;
    }

    /**
     * Records a column of a table of the class. The first and last flags are not used here.
     */
    public void addTableColumn(String className, String tableName, String columnName,
                               String sqlType, boolean flag, boolean primaryKey, boolean flag2) {
        table(columns, className, tableName).add(columnName + " " + sqlType);
        List<String> keys = table(primaryKeys, className, tableName);
        if (primaryKey) {
            keys.add(columnName);
        }
    }

    /**
     * Creates each table of the class that the database does not hold yet.
     */
    public void classDefined(String className) throws PExceptionIO {
        Map<String, List<String>> tables = columns.get(className);
        if (tables == null) {
            return;
        }
        for (Map.Entry<String, List<String>> t : tables.entrySet()) {
            if (exists(t.getKey())) {
                continue;
            }
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(t.getKey()).append(" (")
                .append(String.join(", ", t.getValue()));
            List<String> keys = primaryKeys.get(className).get(t.getKey());
            if (!keys.isEmpty()) {
                sql.append(", PRIMARY KEY (").append(String.join(", ", keys)).append(")");
            }
            sql.append(")");
            try (Statement st = connection.createStatement()) {
                st.executeUpdate(sql.toString());
            } catch (SQLException e) {
                throw new PExceptionIO(e, "Impossible to create the table: " + sql);
            }
        }
    }

    private boolean exists(String tableName) {
        try (Statement st = connection.createStatement()) {
            st.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 0").close();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    private static List<String> table(Map<String, Map<String, List<String>>> m, String className,
                                      String tableName) {
        return m.computeIfAbsent(className, k -> new LinkedHashMap<>())
            .computeIfAbsent(tableName, k -> new ArrayList<>());
    }
}
