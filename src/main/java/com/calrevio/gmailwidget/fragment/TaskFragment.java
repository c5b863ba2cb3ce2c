package com.calrevio.gmailwidget.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

/**
 * Headless fragment that owns one background task and is retained across configuration changes.
 * Events go to whichever activity is attached at that moment.
 */
public class TaskFragment extends Fragment {
    private TaskCallbacks mCallbacks;
    private DummyTask mTask;

    /**
     * A host that does not implement TaskCallbacks fails here with ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosting activity needs to implement TaskCallbacks.
        mCallbacks = (TaskCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this Fragment across Activity Reconfigurations.
        setRetainInstance(true);

        // Create background task
        mTask = new DummyTask();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clear reference to host Activity to avoid memory leak.
        mCallbacks = null;
    }

    /**
     * Initiates the background work.
     */
    public void start() {
        // An AsyncTask runs only once, and the task is created once in onCreate, so a second call
        // throws IllegalStateException.
        mTask.execute();
    }

    /**
     * A callback interface that allows this Fragment to notify an Activity listener of state
     * changes (as well as some other events).
     */
    public interface TaskCallbacks {
        void onPreExecute();
        void onProgressUpdate(int percent);
        void onCancelled();
        void onPostExecute();
    }

    /**
     * A dummy {@link android.os.AsyncTask} that simply updates a progress counter
     * and idles in {@link #doInBackground(Void...)} to simulate a long running
     * task.
     */
    private class DummyTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            // mCallbacks is null between onDetach and the next onAttach, for example during a
            // rotation. Events arriving then are dropped, not queued.
            if (mCallbacks != null) {
                mCallbacks.onPreExecute();
            }
        }

        /**
         * Note that we do NOT call back to the Activity from this method, as this
         * method is not called on the UI thread.
         */
        @Override
        protected Void doInBackground(Void... ignore) {
            // Runs 100 steps of 100 ms, about 10 seconds in all, and stops early once cancelled.
            // The published values run from 0 to 99.
            for (int i = 0; !isCancelled() && i < 100; i++) {
                SystemClock.sleep(100);
                publishProgress(i);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {
            if (mCallbacks != null) {
                mCallbacks.onProgressUpdate(percent[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if (mCallbacks != null) {
                mCallbacks.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(Void ignore) {
            if (mCallbacks != null) {
                mCallbacks.onPostExecute();
            }
        }
    }
}
