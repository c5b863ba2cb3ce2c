/*
 * Starts the Rush ORM store when the app process starts and signals when it is ready. onCreate
 * clears a shared-preferences flag, hands Rush the entity class list and an extra column type,
 * then starts initialization; the listener later broadcasts an intent and sets the flag to true.
 * The same string is both the intent action and the preference key, so components can either
 * listen for the broadcast or read the flag.
 */
package com.calrevio.gmailclient;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import co.uk.rushorm.android.AndroidInitializeConfig;
import co.uk.rushorm.core.InitializeListener;
import co.uk.rushorm.core.Rush;
import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.RushTextFile;

import com.calrevio.gmailclient.model.AttachmentRush;
import com.calrevio.gmailclient.model.ClientRush;
import com.calrevio.gmailclient.model.DraftRush;
import com.calrevio.gmailclient.model.LabelRush;
import com.calrevio.gmailclient.model.MessageRush;
import com.calrevio.gmailclient.model.ProfileRush;
import com.calrevio.gmailclient.model.ThreadRush;
import com.calrevio.gmailclient.rush.RushColumnStringList;

import java.util.ArrayList;
import java.util.List;

public class GmailApplication extends Application {


    public static final String ACTION_INITIALIZED = "intent_action_initialized";

    private static final String TAG = GmailApplication.class.getSimpleName();


    private AndroidInitializeConfig mRushConfig;
    /**
     * Entity classes handed to Rush in onCreate; a persisted model class must be listed here for
     * Rush to know about it.
     */
    private static final List<Class<? extends Rush>> sClassList = new ArrayList<>();
    static{
        sClassList.add(ProfileRush.class);
        sClassList.add(LabelRush.class);
        sClassList.add(ThreadRush.class);
        sClassList.add(MessageRush.class);
        sClassList.add(AttachmentRush.class);
        sClassList.add(DraftRush.class);
        sClassList.add(ClientRush.class);
        sClassList.add(RushTextFile.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag persists across process restarts, so it is cleared on every start; otherwise a
        // true left from an earlier run would claim readiness before this run's initialization
        // finishes.
        shared.edit().putBoolean(ACTION_INITIALIZED, false).apply();

        mRushConfig = new AndroidInitializeConfig(getApplicationContext());
        mRushConfig.setClasses(sClassList);
        mRushConfig.addRushColumn(new RushColumnStringList());
        mRushConfig.setInitializeListener(new InitializeListener() {
            @Override
            public void initialized(boolean b) {
                Log.d(TAG, "Rush initialised");
                final Intent i = new Intent(ACTION_INITIALIZED);
                sendBroadcast(i);
                shared.edit().putBoolean(ACTION_INITIALIZED, true).apply();
            }
        });
        RushCore.initialize(mRushConfig);
    }

    public AndroidInitializeConfig getRushConfig(){
        return mRushConfig;
    }
}
