/*
 * Builds INSERT or REPLACE statement text from plain objects by reflection. Each declared field of
 * the bean's class becomes a column named after the field, and its current value becomes a
 * literal. String values are single-quoted and passed through Tools.sqliteEscape, while all other
 * values are written with their string form. Nothing is executed here; callers receive the SQL
 * text, or null on bad input or a reflection error.
 */
package com.zaldefen.ulifeplus.db.db;

import android.text.TextUtils;

import com.zaldefen.ulifeplus.utils.Tools;

import java.lang.reflect.Field;
import java.util.List;

public class Bean2SqlHelper {

    /**
     * replace
     */
    public static String bean2ReplaceSql(String tableName, Object bean) {
        return bean2insertSql(tableName, bean, true);
    }
    /**
     * insert
     */
    public static String bean2insertSql(String tableName, Object bean) {
        return bean2insertSql(tableName, bean, false);
    }
    /**
     * Shared body of both public methods; insertOrUpdate picks replace into over insert into.
     * Example: a bean with fields name="a" and age=3 gives insert into t (name,age) values
     * ('…',3), with the escaped name between the quotes.
     */
    private static String bean2insertSql(String tableName, Object bean,
                                         boolean insertOrUpdate) {
        // An empty or null table name, or a null bean, returns null before any SQL is built.
        if (TextUtils.isEmpty(tableName) || bean == null)
            return null;
        String sql = null;
        StringBuffer sbSql = new StringBuffer();
        StringBuffer sbKey = new StringBuffer("(");
        StringBuffer sbValue = new StringBuffer("(");
        if (insertOrUpdate) {
            sbSql.append("replace into ");
        } else {
            sbSql.append("insert into ");
        }
        try {
            // get the bean's class.
            Class<?> c = bean.getClass();
            // getDeclaredFields covers only this class, not its superclasses, and includes static
            // fields, which are not filtered. Reflection gives no fixed order, but columns and
            // values are appended in the same loop, so they stay aligned.
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                // Lets private fields be read with m.get below.
                field.setAccessible(true);
            }
            for (int i = 0; i < fields.length; i++) {
                Field m = fields[i];
                // Field.toString ends with the declaring class name, a dot and the field name, so
                // the text after the last dot is the bare field name.
                String str = m.toString();
                String paramName = str.substring(str.lastIndexOf(".") + 1);

                // _id is skipped so the table's autoincrement key supplies it, and downFileTask is
                // never written; both checks ignore case.
                if (!"_id".equalsIgnoreCase(paramName) && !"downFileTask".equalsIgnoreCase(paramName)) { // filter the parameter name
                    sbKey.append(paramName);
                    Object obj = m.get(bean);
                    // Only non-null String fields are quoted and escaped. Every other value is
                    // inserted through toString, so a null becomes the bare word null.
                    if (m.getGenericType().toString().equals("class java.lang.String") && obj != null) {
                        sbValue.append("'");
                        if (!"".equals(obj)) {
                            // Only non-empty strings go through escaping; the result sits between
                            // the single quotes added around it.
                            String keyWord = Tools.sqliteEscape(obj.toString());
                            sbValue.append(keyWord);
                        } else {
                            // An empty String is written as ''.
                            sbValue.append(obj);
                        }
                        sbValue.append("'");
                    } else {
                        // Non-string values use their Java string form, e.g. an int 5 is written
                        // as 5.
                        sbValue.append(obj);
                    }
                    sbKey.append(",");
                    sbValue.append(",");
                }

            }
            // Drops the trailing comma after the last column and value; with no eligible fields
            // both lists stay empty and the statement ends with () values ().
            if (sbKey.toString().endsWith(",")) {
                sbKey.deleteCharAt(sbKey.length() - 1);
            }
            if (sbValue.toString().endsWith(",")) {
                sbValue.deleteCharAt(sbValue.length() - 1);
            }
            sbKey.append(")");
            sbValue.append(")");
            sbSql.append(tableName);
            sbSql.append(" ");
            sbSql.append(sbKey);
            sbSql.append(" values ");
            sbSql.append(sbValue);
            sql = sbSql.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sql;
    }
    // 一次插入多条的sql
    public static String listBean2InsertSql(String tableName, List<?> list ,boolean insertOrUpdate) {
        // A null or empty table name or an empty list returns null. Columns come from the first
        // element's class, so each element must be of that class or a subclass; otherwise m.get
        // throws and the method returns null.
        if (TextUtils.isEmpty(tableName) || list == null || list.size() <= 0)
            return null;
        String sql = null;
        StringBuffer sbSql = new StringBuffer();
        StringBuffer sbKey = new StringBuffer("(");
        StringBuffer sbValue = new StringBuffer();

        if (insertOrUpdate) {
            sbSql.append("replace into ");
        } else {
            sbSql.append("insert into ");
        }
        // isKeyEnd turns true after the first element, so the column list is written once while
        // one value tuple is added per element.
        boolean isKeyEnd = false;
        try {
            // get the bean's class.
            Class<?> c = list.get(0).getClass();
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
            }
            for (int j = 0; j < list.size(); j++) {
                sbValue.append("(");
                for (int i = 0; i < fields.length; i++) {
                    Field m = fields[i];
                    String str = m.toString();
                    String paramName = str.substring(str.lastIndexOf(".") + 1);

                    if (!"_id".equalsIgnoreCase(paramName) && !"downFileTask".equalsIgnoreCase(paramName)) { // filter the parameter name
                        if (!isKeyEnd) {
                            sbKey.append(paramName);
                        }
                        Object obj = m.get(list.get(j));
                        if (m.getGenericType().toString().equals("class java.lang.String") && obj != null) {
                            sbValue.append("'");
                            if (!"".equals(obj)) {
                                String keyWord = Tools.sqliteEscape(obj.toString());
                                sbValue.append(keyWord);
                            } else {
                                sbValue.append(obj);
                            }
                            sbValue.append("'");
                        } else {
                            sbValue.append(obj);
                        }
                        if (!isKeyEnd) {
                            sbKey.append(",");
                        }
                        sbValue.append(",");
                    }

                }
                if (sbKey.toString().endsWith(",") && !isKeyEnd) {
                    sbKey.deleteCharAt(sbKey.length() - 1);
                }
                if (sbValue.toString().endsWith(",")) {
                    sbValue.deleteCharAt(sbValue.length() - 1);
                }
                if (!isKeyEnd) {
                    sbKey.append(")");
                }
                // Tuples are joined with commas and the last ends with );. Example: two beans give
                // insert into t (a,b) values (1,2),(3,4);
                if(j != list.size()-1){
                    sbValue.append("),");
                }else {
                    sbValue.append(");");
                }

                if (!isKeyEnd) {
                    isKeyEnd = true;
                }
            }
            sbSql.append(tableName);
            sbSql.append(" ");
            sbSql.append(sbKey);
            sbSql.append(" values ");
            sbSql.append(sbValue);
            sql = sbSql.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sql;
    }
}
