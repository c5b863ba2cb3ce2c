/*
 * Stand-in for RushORM (co.uk.rushorm), which no registry serves here: a small object store on
 * Android's SQLite with just the members this app calls. Not the library's code.
 */
package co.uk.rushorm.core;

import java.util.ArrayList;
import java.util.List;

/** Builds a query on a class's table; every value goes in as a parameter. */
public class RushSearch {

    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();
    private final List<String> order = new ArrayList<>();
    private String limit;

    public RushSearch whereId(String id) {
        return condition(RushCore.ID_COLUMN + " = ?", id);
    }

    public RushSearch whereEqual(String field, String value) {
        return condition(quote(field) + " = ?", value);
    }

    public RushSearch whereEqual(String field, boolean value) {
        return condition(quote(field) + " = ?", value ? "1" : "0");
    }

    /** Objects whose link field (a list or a single object) holds this stored object. */
    public RushSearch whereEqual(String field, Rush value) {
        return condition(quote(field) + " LIKE ?", "%," + value.getId() + ",%");
    }

    public RushSearch whereNotEqual(String field, String value) {
        return condition(quote(field) + " != ?", value);
    }

    public RushSearch whereIN(String field, List<String> values) {
        StringBuilder marks = new StringBuilder();
        for (String value : values) {
            marks.append(marks.length() == 0 ? "?" : ", ?");
            args.add(value);
        }
        where.append(quote(field)).append(" IN (").append(marks).append(")");
        return this;
    }

    public RushSearch whereContains(String field, String value) {
        return condition(quote(field) + " LIKE ? ESCAPE '\\'",
                "%" + value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
    }

    public RushSearch whereLessThan(String field, long value) {
        return condition(quote(field) + " < ?", String.valueOf(value));
    }

    public RushSearch whereIsNotNull(String field) {
        where.append(quote(field)).append(" IS NOT NULL");
        return this;
    }

    public RushSearch and() {
        where.append(" AND ");
        return this;
    }

    public RushSearch orderAsc(String field) {
        order.add(quote(field) + " ASC");
        return this;
    }

    public RushSearch orderDesc(String field) {
        order.add(quote(field) + " DESC");
        return this;
    }

    public RushSearch limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    public <T extends Rush> List<T> find(Class<T> type) {
        return RushCore.getInstance().load(type, where(), args(), order.isEmpty() ? null : String.join(", ", order), limit);
    }

    public <T extends Rush> T findSingle(Class<T> type) {
        List<T> found = RushCore.getInstance().load(type, where(), args(), order.isEmpty() ? null : String.join(", ", order), "1");
        return found.isEmpty() ? null : found.get(0);
    }

    public long count(Class<? extends Rush> type) {
        return RushCore.getInstance().count(type, where(), args());
    }

    private RushSearch condition(String condition, String value) {
        where.append(condition);
        args.add(value);
        return this;
    }

    private String where() {
        return where.length() == 0 ? null : where.toString();
    }

    private String[] args() {
        return args.toArray(new String[0]);
    }

    private static String quote(String field) {
        return "\"" + field + "\"";
    }
}
