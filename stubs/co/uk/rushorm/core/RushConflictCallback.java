/*
 * Stand-in for RushORM (co.uk.rushorm), which no registry serves here: a small object store on
 * Android's SQLite with just the members this app calls. Not the library's code.
 */
package co.uk.rushorm.core;

import java.util.List;

public interface RushConflictCallback {
    void complete(List<RushConflict> conflicts);
}
