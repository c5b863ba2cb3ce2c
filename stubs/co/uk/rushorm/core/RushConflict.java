/*
 * Stand-in for RushORM (co.uk.rushorm), which no registry serves here: a small object store on
 * Android's SQLite with just the members this app calls. Not the library's code.
 */
package co.uk.rushorm.core;

/** A stored row that a save would have overwritten. This store reports none. */
public class RushConflict {
}
