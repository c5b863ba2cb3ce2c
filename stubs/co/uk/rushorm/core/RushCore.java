/*
 * Stand-in for RushORM (co.uk.rushorm), which no registry serves here: a small object store on
 * Android's SQLite with just the members this app calls. Not the library's code.
 */
package co.uk.rushorm.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.uk.rushorm.android.AndroidInitializeConfig;
import co.uk.rushorm.android.AndroidRushStringSanitizer;
import co.uk.rushorm.core.annotations.RushCustomTableName;
import co.uk.rushorm.core.annotations.RushDisableAutodelete;
import co.uk.rushorm.core.annotations.RushIgnore;
import co.uk.rushorm.core.annotations.RushList;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * One table per class, a column per stored field plus rush_id, the row's id. A field holding
 * stored objects (a RushList or a single Rush) keeps their ids as ",id1,id2,".
 */
public class RushCore {

    static final String ID_COLUMN = "rush_id";

    private static RushCore instance;

    private final SQLiteDatabase database;
    private final List<RushColumn> columns;
    private final RushStringSanitizer sanitizer = new AndroidRushStringSanitizer();
    private final Map<Rush, String> ids = Collections.synchronizedMap(new WeakHashMap<Rush, String>());

    private RushCore(AndroidInitializeConfig config) {
        database = config.getContext().openOrCreateDatabase(config.getDatabaseName(), Context.MODE_PRIVATE, null);
        columns = config.getColumns();
    }

    public static void initialize(AndroidInitializeConfig config) {
        if (instance != null) {
            // initialized again (a new application in the same process): the old store is closed
            instance.database.close();
        }
        instance = new RushCore(config);
        for (Class<? extends Rush> type : config.getClasses()) {
            // Tables are only created when missing, and an existing table is never altered, so a
            // field added to a stored class gets no column in an old database. RushORM itself
            // migrates the schema of a changed class at initialize.
            instance.createTable(type);
        }
        if (config.getInitializeListener() != null) {
            // With no migration in this store, the listener is always told false, unlike RushORM,
            // which passes true after it has migrated tables.
            config.getInitializeListener().initialized(false);
        }
    }

    public static RushCore getInstance() {
        return instance;
    }

    public void registerObjectWithId(Rush object, String id) {
        ids.put(object, id);
    }

    public String getId(Rush object) {
        return ids.get(object);
    }

    public void delete(List<? extends Rush> objects) {
        for (Rush object : objects) {
            object.delete();
        }
    }

    private void createTable(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table(type) + "\" (" + ID_COLUMN + " TEXT PRIMARY KEY");
        for (Field field : fields(type)) {
            sql.append(", \"").append(field.getName()).append("\" ").append(sqlType(field));
        }
        database.execSQL(sql.append(")").toString());
    }

    synchronized void save(Rush object) {
        String id = ids.get(object);
        if (id == null) {
            id = UUID.randomUUID().toString();
            ids.put(object, id);
        }
        ContentValues values = new ContentValues();
        values.put(ID_COLUMN, id);
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            String name = field.getName();
            RushColumn column = column(field.getType());
            if (value == null) {
                values.putNull(name);
            } else if (isLink(field)) {
                StringBuilder links = new StringBuilder(",");
                for (Rush child : children(value)) {
                    if (ids.get(child) == null) {
                        child.save();
                    }
                    links.append(ids.get(child)).append(',');
                }
                values.put(name, links.toString());
            } else if (column != null) {
                values.put(name, column.serialize(value, sanitizer));
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(name, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                values.put(name, ((Number) value).longValue());
            } else {
                values.put(name, value.toString());
            }
        }
        database.insertWithOnConflict("\"" + table(object.getClass()) + "\"", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Deletes the row, and first the children of each link field but RushDisableAutodelete ones. */
    synchronized void delete(Rush object) {
        String id = ids.get(object);
        if (id == null) {
            return;
        }
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value != null && isLink(field) && !field.isAnnotationPresent(RushDisableAutodelete.class)) {
                for (Rush child : children(value)) {
                    child.delete();
                }
            }
        }
        database.delete("\"" + table(object.getClass()) + "\"", ID_COLUMN + " = ?", new String[]{id});
        ids.remove(object);
    }

    synchronized <T> List<T> load(Class<T> type, String where, String[] args, String orderBy, String limit) {
        List<T> result = new ArrayList<>();
        Cursor cursor = database.query("\"" + table(type) + "\"", null, where, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                result.add(read(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    synchronized long count(Class<?> type, String where, String[] args) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM \"" + table(type) + "\""
                + (where == null ? "" : " WHERE " + where), args);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private <T> T read(Class<T> type, Cursor cursor) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Field field : fields(type)) {
                int index = cursor.getColumnIndex(field.getName());
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> fieldType = field.getType();
                RushColumn column = column(fieldType);
                Object value;
                if (isLink(field)) {
                    Class<?> childType = field.isAnnotationPresent(RushList.class)
                            ? field.getAnnotation(RushList.class).classType() : fieldType;
                    List<Object> children = new ArrayList<>();
                    for (String childId : cursor.getString(index).split(",")) {
                        if (!childId.isEmpty()) {
                            children.addAll(load(childType, ID_COLUMN + " = ?", new String[]{childId}, null, null));
                        }
                    }
                    value = List.class.isAssignableFrom(fieldType) ? children : (children.isEmpty() ? null : children.get(0));
                } else if (column != null) {
                    value = column.deserialize(cursor.getString(index));
                } else if (fieldType == boolean.class || fieldType == Boolean.class) {
                    value = cursor.getLong(index) != 0;
                } else if (fieldType == int.class || fieldType == Integer.class) {
                    value = cursor.getInt(index);
                } else if (fieldType == long.class || fieldType == Long.class) {
                    value = cursor.getLong(index);
                } else if (fieldType == double.class || fieldType == Double.class) {
                    value = cursor.getDouble(index);
                } else {
                    value = cursor.getString(index);
                }
                field.set(object, value);
            }
            ids.put((Rush) object, cursor.getString(cursor.getColumnIndex(ID_COLUMN)));
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't load " + type.getName(), e);
        }
    }

    static String table(Class<?> type) {
        RushCustomTableName name = type.getAnnotation(RushCustomTableName.class);
        return name != null ? name.name() : type.getSimpleName();
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
                        && !field.isAnnotationPresent(RushIgnore.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static boolean isLink(Field field) {
        return field.isAnnotationPresent(RushList.class) || Rush.class.isAssignableFrom(field.getType());
    }

    @SuppressWarnings("unchecked")
    private static List<Rush> children(Object value) {
        return value instanceof List ? new ArrayList<>((List<Rush>) value) : Collections.singletonList((Rush) value);
    }

    private RushColumn column(Class<?> type) {
        for (RushColumn column : columns) {
            for (Class supported : column.classesColumnSupports()) {
                if (supported.isAssignableFrom(type)) {
                    return column;
                }
            }
        }
        return null;
    }

    private String sqlType(Field field) {
        Class<?> type = field.getType();
        RushColumn column = column(type);
        if (isLink(field) || type == String.class) {
            return "TEXT";
        } else if (column != null) {
            return column.sqlColumnType();
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        } else if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class) {
            return "INTEGER";
        }
        return "TEXT";
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
