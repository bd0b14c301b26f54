// Stand-in for ActiveAndroid (an ORM not served here): the stand-in's own plumbing, not an API the app calls.
// One open SQLiteDatabase (through SQLiteOpenHelper); tables and columns come from @Table/@Column by
// reflection (superclass fields too). Every use is synchronized on Database.class, so background threads are safe.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Database {
    static final String ID = "Id";

    private static final Map<Class<?>, List<Field>> COLUMNS = new ConcurrentHashMap<>();
    private static final Set<String> TABLES = new HashSet<>();
    private static SQLiteOpenHelper helper;
    private static Context openContext;
    private static String openName;
    private static SQLiteDatabase database;

    private Database() {
    }

    static synchronized void open(Configuration configuration) {
        if (database == null || !database.isOpen() || openContext != configuration.context
                || !configuration.databaseName.equals(openName)) {
            if (helper != null) {
                try {
                    helper.close();
                } catch (RuntimeException ignored) {
                    // an earlier host (e.g. a finished test) may have closed it already
                }
            }
            TABLES.clear();
            openContext = configuration.context;
            openName = configuration.databaseName;
            helper = new SQLiteOpenHelper(openContext, openName, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Tables are made by open() for each configuration's model classes.
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            database = helper.getWritableDatabase();
        }
        for (Class<? extends Model> modelClass : configuration.modelClasses) {
            String table = tableName(modelClass);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                    .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(modelClass)) {
                sql.append(", ").append(columnName(field)).append(' ').append(sqlType(field));
            }
            database.execSQL(sql.append(')').toString());
            TABLES.add(table);
        }
    }

    /** The open database; callers hold the Database.class lock while they use it. */
    public static synchronized SQLiteDatabase get() {
        if (database == null || !database.isOpen()) {
            throw new IllegalStateException("ActiveAndroid.initialize(...) has not opened the database");
        }
        return database;
    }

    /** True for the table of a model class that an initialize(...) has made. */
    public static synchronized boolean hasTable(String table) {
        return TABLES.contains(table);
    }

    /** Rows of modelClass's table matching where (with ? bound to args), each loaded into a new instance. */
    public static synchronized <T extends Model> List<T> select(Class<T> modelClass, String where,
                                                             String[] args, String limit) {
        List<T> result = new ArrayList<>();
        Cursor cursor = get().query(tableName(modelClass), null, where, args, null, null, null, limit);
        try {
            while (cursor.moveToNext()) {
                result.add(load(modelClass, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    static synchronized void save(Model model) {
        String table = tableName(model.getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                put(values, columnName(field), field.get(model));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SQLiteDatabase db = get();
        Long id = model.getId();
        if (id != null && db.update(table, values, ID + " = ?", new String[]{String.valueOf(id)}) > 0) {
            return;
        }
        // ActiveAndroid's save only updates a model that already has an id, so a row deleted in
        // the meantime stays gone there; this stub inserts it again under its old id.
        if (id != null) {
            values.put(ID, id); // the row was removed meanwhile: put it back under its id
        }
        model.setId(db.insertOrThrow(table, null, values));
    }

    static String tableName(Class<?> modelClass) {
        Table table = modelClass.getAnnotation(Table.class);
        return table != null ? table.name() : modelClass.getSimpleName();
    }

    private static <T extends Model> T load(Class<T> modelClass, Cursor cursor) {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            for (Field field : columns(modelClass)) {
                int index = cursor.getColumnIndex(columnName(field));
                if (index >= 0) {
                    set(model, field, cursor, index);
                }
            }
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load " + modelClass.getName(), e);
        }
    }

    // @Column fields of the class and its superclasses up to Model, superclass fields first.
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> cached = COLUMNS.get(modelClass);
        if (cached != null) {
            return cached;
        }
        List<Field> fields = new ArrayList<>();
        if (modelClass.getSuperclass() != null && modelClass.getSuperclass() != Model.class
                && modelClass.getSuperclass() != Object.class) {
            fields.addAll(columns(modelClass.getSuperclass()));
        }
        for (Field field : modelClass.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        COLUMNS.put(modelClass, fields);
        return fields;
    }

    private static String columnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    private static String sqlType(Field field) {
        Class<?> type = field.getType();
        if (type == int.class || type == long.class || type == boolean.class || type == short.class
                || type == Integer.class || type == Long.class || type == Boolean.class || type == Short.class) {
            return "INTEGER";
        }
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return "REAL";
        }
        if (type == String.class) {
            return "TEXT";
        }
        // Only number, boolean and String fields get a column type here. A field holding a related
        // Model, an enum or a Date throws, while ActiveAndroid stores a related model as its id,
        // an enum by its name and a Date through its built-in type serializers.
        throw new IllegalArgumentException("unsupported column type " + type.getName() + " of " + field);
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else {
            values.put(column, value.toString());
        }
    }

    private static void set(Object model, Field field, Cursor cursor, int index) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            if (!type.isPrimitive()) {
                field.set(model, null);
            }
        } else if (type == int.class || type == Integer.class) {
            field.set(model, cursor.getInt(index));
        } else if (type == long.class || type == Long.class) {
            field.set(model, cursor.getLong(index));
        } else if (type == short.class || type == Short.class) {
            field.set(model, cursor.getShort(index));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(model, cursor.getLong(index) != 0);
        } else if (type == float.class || type == Float.class) {
            field.set(model, cursor.getFloat(index));
        } else if (type == double.class || type == Double.class) {
            field.set(model, cursor.getDouble(index));
        } else {
            field.set(model, cursor.getString(index));
        }
    }
}
