/*
 * Stand-in for RushORM (co.uk.rushorm), which no registry serves here: a small object store on
 * Android's SQLite with just the members this app calls. Not the library's code.
 */
package co.uk.rushorm.core;

import java.util.ArrayList;
import java.util.List;

public abstract class RushObject implements Rush {

    @Override
    public void save() {
        RushCore.getInstance().save(this);
    }

    @Override
    public void save(RushCallback callback) {
        save();
        if (callback != null) {
            callback.complete();
        }
    }

    @Override
    public List<RushConflict> saveOnlyWithoutConflict() {
        save();
        return new ArrayList<>();
    }

    @Override
    public void saveOnlyWithoutConflict(RushConflictCallback callback) {
        List<RushConflict> conflicts = saveOnlyWithoutConflict();
        if (callback != null) {
            callback.complete(conflicts);
        }
    }

    @Override
    public void delete() {
        RushCore.getInstance().delete(this);
    }

    @Override
    public void delete(RushCallback callback) {
        delete();
        if (callback != null) {
            callback.complete();
        }
    }

    @Override
    public String getId() {
        return RushCore.getInstance().getId(this);
    }
}
