/*
 * Gives every Rush model a pre-save hook: each of the four save variants calls doSave before
 * delegating to RushObject.
 */
package com.calrevio.gmailclient.model;

import co.uk.rushorm.core.RushCallback;
import co.uk.rushorm.core.RushConflict;
import co.uk.rushorm.core.RushConflictCallback;
import co.uk.rushorm.core.RushObject;

import java.util.List;

public abstract class BaseRushObject extends RushObject {
    private final static String TAG = BaseRushObject.class.getSimpleName();

    @Override
    public void save() {
        doSave();
        super.save();
    }

    @Override
    public void save(RushCallback callback) {
        doSave();
        super.save(callback);
    }

    @Override
    public List<RushConflict> saveOnlyWithoutConflict() {
        doSave();
        return super.saveOnlyWithoutConflict();
    }

    @Override
    public void saveOnlyWithoutConflict(RushConflictCallback callback) {
        doSave();
        super.saveOnlyWithoutConflict(callback);
    }

    /**
     * Runs before each save; calling save on this object from inside it would recurse without end.
     */
    protected abstract void doSave();
}
