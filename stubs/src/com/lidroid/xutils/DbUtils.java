// Stand-in for xUtils' DbUtils (com.lidroid.xutils, not served by any registry): a small object store over SQLite.
// Table "<class name with '_' for '.'>", one column per non-static field (the beans hold String and int fields only);
// an int "id" autoincrements.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DbUtils {

    private static HashMap<String, DbUtils> instances = new HashMap<String, DbUtils>();

    private SQLiteDatabase db;

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    public static synchronized DbUtils create(Context context, String dbName) {
        String path = context.getDatabasePath(dbName).getPath();
        DbUtils utils = instances.get(path);
        if (utils == null || !utils.db.isOpen()) {
            utils = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            instances.put(path, utils);
        }
        return utils;
    }

    // Every write is a single statement, so there is nothing to configure.
    public DbUtils configAllowTransaction(boolean allowTransaction) {
        // The flag is ignored in this stub, while xUtils uses it to decide whether its writes run
        // inside a transaction.
        return this;
    }

    public DbUtils configDebug(boolean debug) {
        // The flag is ignored in this stub, while xUtils uses it to log each SQL statement it
        // runs.
        return this;
    }

    public void save(Object entity) throws DbException {
        try {
            String table = tableName(entity.getClass());
            if (!tableExists(table)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE \"").append(table).append("\" (");
                for (Field f : columns(entity.getClass())) {
                    sql.append('"').append(f.getName()).append("\" ").append(f.getType() == int.class ? "INTEGER" : "TEXT");
                    if (f.getName().equals("id")) {
                        sql.append(f.getType() == int.class ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                    }
                    sql.append(',');
                }
                sql.setCharAt(sql.length() - 1, ')');
                db.execSQL(sql.toString());
            }
            db.insertOrThrow(table, null, values(entity));
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void update(Object entity) throws DbException {
        try {
            String table = tableName(entity.getClass());
            if (!tableExists(table)) {
                return;
            }
            ContentValues cv = values(entity);
            cv.remove("id");
            db.update(table, cv, "\"id\" = ?", new String[]{idOf(entity)});
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void delete(Object entity) throws DbException {
        try {
            String table = tableName(entity.getClass());
            if (tableExists(table)) {
                db.delete(table, "\"id\" = ?", new String[]{idOf(entity)});
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        try {
            String table = tableName(entityType);
            if (tableExists(table)) {
                db.delete(table, null, null);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    // empty when the table does not exist yet
    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        // In xUtils, findAll returns null rather than an empty list when the table has not been
        // created yet, so callers written against the library may check for null.
        return query(entityType, null, null, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        List<?> list = query(selector.getEntityType(), selector.getWhere(), selector.getArgs(), "1");
        return list.isEmpty() ? null : (T) list.get(0);
    }

    private <T> ArrayList<T> query(Class<T> entityType, String where, String[] args, String limit) throws DbException {
        Cursor c = null;
        try {
            String table = tableName(entityType);
            if (!tableExists(table)) {
                return new ArrayList<T>();
            }
            c = db.query(table, null, where, args, null, null, null, limit);
            ArrayList<T> list = new ArrayList<T>();
            List<Field> fields = columns(entityType);
            while (c.moveToNext()) {
                Constructor<T> ctor = entityType.getDeclaredConstructor();
                ctor.setAccessible(true);
                T entity = ctor.newInstance();
                for (Field f : fields) {
                    int i = c.getColumnIndex(f.getName());
                    if (i < 0 || c.isNull(i)) {
                        continue;
                    }
                    if (f.getType() == int.class) {
                        f.set(entity, c.getInt(i));
                    } else {
                        f.set(entity, c.getString(i));
                    }
                }
                list.add(entity);
            }
            return list;
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private boolean tableExists(String table) {
        Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private static String tableName(Class<?> entityType) {
        return entityType.getName().replace('.', '_');
    }

    private static List<Field> columns(Class<?> entityType) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : entityType.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            f.setAccessible(true);
            fields.add(f);
        }
        return fields;
    }

    // An int id of 0 is left out so that SQLite assigns one.
    private static ContentValues values(Object entity) throws IllegalAccessException {
        ContentValues cv = new ContentValues();
        for (Field f : columns(entity.getClass())) {
            Object v = f.get(entity);
            if (f.getName().equals("id") && f.getType() == int.class && (Integer) v == 0) {
                continue;
            }
            if (v == null) {
                cv.putNull(f.getName());
            } else {
                cv.put(f.getName(), v.toString());
            }
        }
        return cv;
    }

    private static String idOf(Object entity) throws Exception {
        Field f = entity.getClass().getDeclaredField("id");
        f.setAccessible(true);
        return String.valueOf(f.get(entity));
    }
}
