/*
 * Static helpers over a caller-supplied JdbcTemplate for MySQL-style tables of classified paths.
 * One checks a table in information_schema, one maps rows of caller-written queries to
 * ClassifiedData, and one inserts a bean as a row after creating its table. insertObject derives
 * the schema and the row from the same property list, so columns and values stay in the same
 * order.
 */
package com.norvalio.main.utils;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import com.norvalio.main.api.model.account.FileClassifiedLevel;
import com.norvalio.main.rest.FileSystemApi;

/**
 * Access to the per-user data-classification tables (columns path, userId, classifiedLevel).
 */
public class JdbcTemplateUtils {

    private static String quote(String tableName) {
        // Backticks are removed from the name rather than escaped; for example a`b becomes `ab`.
        return "`" + tableName.replace("`", "") + "`";
    }

    /**
     * True when the table exists in the current database.
     */
    public static boolean getAllTableName(JdbcTemplate jt, String tableName) {
        // The name is bound as a parameter and matched only within the current schema, so a table
        // of the same name in another database does not count.
        Integer count = jt.queryForObject(
                "select count(*) from information_schema.tables where table_schema = database() and table_name = ?",
                Integer.class, tableName);
        return count != null && count > 0;
    }

    public static List<FileSystemApi.ClassifiedData> getData(JdbcTemplate jt, String tableName, String sql) {
        // The sql must select the columns path, userId and classifiedLevel. A null level stays
        // null, but a value that is not the name of a FileClassifiedLevel constant throws
        // IllegalArgumentException.
        return jt.query(sql, (rs, rowNum) -> {
            String level = rs.getString("classifiedLevel");
            return new FileSystemApi.ClassifiedData(rs.getString("path"), rs.getString("userId"),
                    level == null ? null : FileClassifiedLevel.valueOf(level));
        });
    }

    /**
     * Inserts the readable properties of obj as a row (enums by name), creating the table with one
     * text column per property when it is missing.
     */
    public static void insertObject(JdbcTemplate jt, String tableName, Object obj) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(obj);
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (PropertyDescriptor pd : wrapper.getPropertyDescriptors()) {
            // Properties without a getter, and the class property that comes from getClass, are
            // skipped, so only the bean's own properties become columns.
            if (pd.getReadMethod() == null || "class".equals(pd.getName())) {
                continue;
            }
            Object value = wrapper.getPropertyValue(pd.getName());
            columns.add("`" + pd.getName() + "`");
            // Enums are stored by name, which matches the valueOf in getData; other values go to
            // the driver as they are.
            values.add(value instanceof Enum ? ((Enum<?>) value).name() : value);
        }
        // Each property becomes a varchar(2048) column next to an auto-increment id. An existing
        // table is not altered, so the insert needs it to have a column for every property
        // already.
        StringBuilder create = new StringBuilder("create table if not exists " + quote(tableName)
                + " (`id` bigint not null auto_increment primary key");
        for (String column : columns) {
            create.append(", ").append(column).append(" varchar(2048)");
        }
        jt.execute(create.append(")").toString());
        // One placeholder per column, so three properties give ?,?,? and the values bind in column
        // order.
        String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
        jt.update("insert into " + quote(tableName) + " (" + String.join(",", columns) + ") values (" + marks + ")",
                values.toArray());
    }

    public static void deleteData(JdbcTemplate jt, String sql) {
        // Runs the given statement as it is; the affected row count is not returned.
        jt.update(sql);
    }
}
