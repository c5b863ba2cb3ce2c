/*
 * Stand-in for RushORM (co.uk.rushorm), which no registry serves here: a small object store on
 * Android's SQLite with just the members this app calls. Not the library's code.
 */
package co.uk.rushorm.android;

import android.content.Context;

import co.uk.rushorm.core.InitializeListener;
import co.uk.rushorm.core.Rush;
import co.uk.rushorm.core.RushColumn;

import java.util.ArrayList;
import java.util.List;

/** What RushCore.initialize needs: the database's context, the classes, extra columns, a listener. */
public class AndroidInitializeConfig {

    /** The database file the tables live in. */
    static final String DATABASE_NAME = "rush.db";

    private final Context context;
    private List<Class<? extends Rush>> classes = new ArrayList<>();
    private final List<RushColumn> columns = new ArrayList<>();
    private InitializeListener initializeListener;

    public AndroidInitializeConfig(Context context) {
        this.context = context;
    }

    public void setClasses(List<Class<? extends Rush>> classes) {
        this.classes = classes;
    }

    public void addRushColumn(RushColumn column) {
        columns.add(column);
    }

    public void setInitializeListener(InitializeListener listener) {
        this.initializeListener = listener;
    }

    public String getDatabaseName() {
        return DATABASE_NAME;
    }

    public Context getContext() {
        return context;
    }

    public List<Class<? extends Rush>> getClasses() {
        return classes;
    }

    public List<RushColumn> getColumns() {
        return columns;
    }

    public InitializeListener getInitializeListener() {
        return initializeListener;
    }
}
