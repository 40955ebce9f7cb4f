// Stands in for xUtils 2 (com.lidroid.xutils): entities stored in SQLite. Each entity class gets a table named by its
// @Table (else its class name) with one column per non-static, non-transient field of a plain type; a field `id`
// (int/long) is the auto-increment primary key. Dates are stored as epoch milliseconds, booleans as 1/0.
// Tables are made on first use. An entity class needs a no-argument constructor to be read back.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {
    private static final Map<String, DbUtils> INSTANCES = new HashMap<>();
    private final Context context;
    private final SQLiteDatabase db;
    private final Set<String> tables = new HashSet<>();

    private DbUtils(Context context, SQLiteDatabase db) {
        this.context = context;
        this.db = db;
    }

    public static synchronized DbUtils create(Context context, String dbName) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DbUtils utils = INSTANCES.get(dbName);
        if (utils == null || utils.context != app || !utils.db.isOpen()) {
            utils = new DbUtils(app, app.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            INSTANCES.put(dbName, utils);
        }
        return utils;
    }

    public void save(Object entity) throws DbException {
        insert(entity);
    }

    /** Saves the entity and sets its id to the new row's id. */
    public void saveBindingId(Object entity) throws DbException {
        long rowId = insert(entity);
        try {
            Field id = idField(entity.getClass());
            id.set(entity, id.getType() == long.class || id.getType() == Long.class ? (Object) rowId : (Object) (int) rowId);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public void update(Object entity) throws DbException {
        String table = table(entity.getClass());
        try {
            db.update(table, values(entity, false), "id = ?", new String[]{String.valueOf(idField(entity.getClass()).get(entity))});
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void delete(Object entity) throws DbException {
        String table = table(entity.getClass());
        try {
            db.delete(table, "id = ?", new String[]{String.valueOf(idField(entity.getClass()).get(entity))});
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(List<?> entities) throws DbException {
        db.beginTransaction();
        try {
            for (Object entity : entities) delete(entity);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Unlike xUtils, which returns null when the entity's table does not exist yet, this creates
     * the table and returns an empty list.
     */
    public <T> List<T> findAll(Selector selector) throws DbException {
        return query(selector, -1);
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = query(selector, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public long count(Selector selector) throws DbException {
        String table = table(selector.getEntityType());
        try {
            return DatabaseUtils.longForQuery(db, selector.toSql(table, "COUNT(*)", -1, false), selector.getArgs());
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> query(Selector selector, int maxRows) throws DbException {
        Class<?> type = selector.getEntityType();
        String table = table(type);
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(selector.toSql(table, "*", maxRows, true), selector.getArgs())) {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Object entity = constructor.newInstance();
                for (Field f : columns(type)) {
                    int i = cursor.getColumnIndex(f.getName());
                    if (i >= 0 && !cursor.isNull(i)) f.set(entity, read(cursor, i, f.getType()));
                }
                list.add((T) entity);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
        return list;
    }

    private long insert(Object entity) throws DbException {
        String table = table(entity.getClass());
        try {
            return db.insertOrThrow(table, null, values(entity, true));
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** The table of the class, made if it does not exist yet. */
    private synchronized String table(Class<?> type) throws DbException {
        Table annotation = type.getAnnotation(Table.class);
        String name = annotation != null ? annotation.name() : type.getName().replace('.', '_');
        if (tables.add(name)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name).append("\" (");
            boolean first = true;
            for (Field f : columns(type)) {
                sql.append(first ? "" : ", ").append('"').append(f.getName()).append("\" ")
                        .append(isId(f) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(f.getType()));
                first = false;
            }
            try {
                db.execSQL(sql.append(')').toString());
            } catch (Exception e) {
                tables.remove(name);
                throw new DbException(e);
            }
        }
        return name;
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || sqlType(f.getType()) == null) continue;
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private static boolean isId(Field f) {
        Class<?> t = f.getType();
        return f.getName().equals("id") && (t == int.class || t == Integer.class || t == long.class || t == Long.class);
    }

    private static Field idField(Class<?> type) throws DbException {
        for (Field f : columns(type)) if (isId(f)) return f;
        throw new DbException(type.getName() + " has no int id field");
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class || t == char.class || t == Character.class) return "TEXT";
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        if (t == byte[].class) return "BLOB";
        if (t.isPrimitive() || Number.class.isAssignableFrom(t) && t.getName().startsWith("java.lang.")
                || t == Boolean.class || Date.class.isAssignableFrom(t)) return "INTEGER";
        return null;
    }

    private static ContentValues values(Object entity, boolean forInsert) throws DbException {
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(entity.getClass())) {
                Object v = f.get(entity);
                if (isId(f) && (!forInsert || v == null || ((Number) v).longValue() == 0)) continue; // the row's id is SQLite's
                String k = f.getName();
                if (v == null) values.putNull(k);
                else if (v instanceof Date) values.put(k, ((Date) v).getTime());
                else if (v instanceof Boolean) values.put(k, (Boolean) v ? 1 : 0);
                else if (v instanceof Float || v instanceof Double) values.put(k, ((Number) v).doubleValue());
                else if (v instanceof Number) values.put(k, ((Number) v).longValue());
                else if (v instanceof byte[]) values.put(k, (byte[]) v);
                else values.put(k, v.toString());
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
        return values;
    }

    private static Object read(Cursor c, int i, Class<?> t) throws Exception {
        if (t == String.class) return c.getString(i);
        if (t == char.class || t == Character.class) return c.getString(i).charAt(0);
        if (t == byte[].class) return c.getBlob(i);
        if (Date.class.isAssignableFrom(t)) return t.getConstructor(long.class).newInstance(c.getLong(i));
        if (t == boolean.class || t == Boolean.class) return c.getLong(i) != 0;
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == byte.class || t == Byte.class) return (byte) c.getInt(i);
        if (t == float.class || t == Float.class) return c.getFloat(i);
        return c.getDouble(i);
    }
}
