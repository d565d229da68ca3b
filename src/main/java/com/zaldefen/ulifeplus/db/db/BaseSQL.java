/*
 * Runs a raw query and turns each row into a new instance of the given class by reflection. For
 * every declared field, the column of the same name is read through the Cursor getter that matches
 * the field's type. sql2VO stops after one row, while sql2VOList reads all of them. Both close the
 * cursor even when mapping throws.
 */
package com.zaldefen.ulifeplus.db.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps query rows onto beans: each declared field of the bean's class takes the column of the same
 * name, the way Bean2SqlHelper writes them. Columns without a field, and NULL values, are skipped.
 */
public class BaseSQL {

    /** The first row of the query as a bean, or null when there is none. */
    public static Object sql2VO(SQLiteDatabase db, String sql, Class<?> clazz) throws Exception {
        // A max of 1 stops the loop after the first bean, so later rows are never mapped.
        List<?> list = sql2VOList(db, sql, clazz, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<?> sql2VOList(SQLiteDatabase db, String sql, Class<?> clazz) throws Exception {
        // Integer.MAX_VALUE as max means no practical limit.
        return sql2VOList(db, sql, clazz, Integer.MAX_VALUE);
    }

    private static List<?> sql2VOList(SQLiteDatabase db, String sql, Class<?> clazz, int max) throws Exception {
        List<Object> list = new ArrayList<>();
        // No selection args are passed, so any values must already be inside sql, escaped for
        // example with Tools.sqliteEscape.
        Cursor cursor = db.rawQuery(sql, null);
        try {
            // Only fields declared on clazz itself are filled, not inherited ones, and clazz needs
            // a no-argument constructor that newInstance can reach.
            Field[] fields = clazz.getDeclaredFields();
            // The size check comes first so that no further row is moved to once max beans are
            // collected.
            while (list.size() < max && cursor.moveToNext()) {
                Object bean = clazz.newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    // A skipped field keeps the value the constructor gave it, for example 0 for
                    // an int whose column holds NULL.
                    if (index < 0 || cursor.isNull(index)) continue;
                    // Needed for private fields; without it, set throws IllegalAccessException.
                    field.setAccessible(true);
                    setField(bean, field, cursor, index);
                }
                list.add(bean);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Fields of any type not listed here are left unset, with no error.
     */
    private static void setField(Object bean, Field field, Cursor cursor, int index) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (type == String.class) {
            field.set(bean, cursor.getString(index));
        } else if (type == int.class || type == Integer.class) {
            field.set(bean, cursor.getInt(index));
        } else if (type == long.class || type == Long.class) {
            field.set(bean, cursor.getLong(index));
        } else if (type == short.class || type == Short.class) {
            field.set(bean, cursor.getShort(index));
        } else if (type == double.class || type == Double.class) {
            field.set(bean, cursor.getDouble(index));
        } else if (type == float.class || type == Float.class) {
            field.set(bean, cursor.getFloat(index));
        } else if (type == boolean.class || type == Boolean.class) {
            // Booleans are stored as integers: 0 reads as false, and any other value, such as 2,
            // reads as true.
            field.set(bean, cursor.getInt(index) != 0);
        } else if (type == byte[].class) {
            field.set(bean, cursor.getBlob(index));
        }
    }
}
