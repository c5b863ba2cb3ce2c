/*
 * Stand-in for RushORM (co.uk.rushorm), which no registry serves here: a small object store on
 * Android's SQLite with just the members this app calls. Not the library's code.
 */
package co.uk.rushorm.core;

/** Stores fields of the classes it supports as one text column. */
public interface RushColumn<T> {
    Class[] classesColumnSupports();

    String sqlColumnType();

    String serialize(T value, RushStringSanitizer sanitizer);

    T deserialize(String value);
}
