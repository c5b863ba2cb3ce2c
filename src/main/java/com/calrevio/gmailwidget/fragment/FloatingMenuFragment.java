/*
 * Overflow menu for one widget. It shows the last refresh time, opens the configuration screen, or
 * broadcasts an update request, and each of the two buttons closes the host activity afterwards.
 * The widget id reaches the fragment through the arguments set by newInstance, and onCreate reads
 * it before onCreateView uses it.
 */
package com.calrevio.gmailwidget.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.activity.ConfigureActivity;
import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.receiver.UpdateReceiver;
import com.calrevio.gmailwidget.service.UpdateService;

/**
 * Fragment shown by clicking on overflow button
 */
public class FloatingMenuFragment extends Fragment {

    private static final String KEY_WIDGET_ID = "key_widget_id";

    @Bind(R.id.label_refresh) TextView mRefreshInfo;


    public static final String TAG = FloatingMenuFragment.class.getSimpleName();

    private int mAppWidgetId;


    @OnClick(R.id.button_settings)
    void onSettingsClick() {
        MintHelper.logEvent(MintHelper.Events.WIDGET_OVERFLOW_SETTINGS);
        // Opens configuration for this widget id, then finishes the host so the menu does not
        // remain behind it.
        startActivity(ConfigureActivity.getIntent(getActivity(), mAppWidgetId));
        getActivity().finish();
    }

    @OnClick(R.id.button_refresh)
    void onRefreshClick(){
        MintHelper.logEvent(MintHelper.Events.WIDGET_OVERFLOW_REFRESH);
        // Sends UpdateReceiver an ACTION_UPDATE intent for this widget instead of refreshing here.
        getActivity().sendBroadcast(UpdateReceiver.getIntent(getActivity(), mAppWidgetId, UpdateService.ACTION_UPDATE));
        getActivity().finish();
    }


    public static FloatingMenuFragment newInstance(int appWidgetId) {
        FloatingMenuFragment fragment = new FloatingMenuFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_WIDGET_ID, appWidgetId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Bundle.getInt without a default returns 0 when the key is missing.
        mAppWidgetId = args.getInt(KEY_WIDGET_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.floating_menu, container, false);
        ButterKnife.bind(this, view);

        PersistenceManager persistenceManager = new PersistenceManager(getActivity(), mAppWidgetId);
        // The stored refresh time is inserted into the refreshed_at format string.
        String refreshTime = persistenceManager.getLastRefreshTime();
        mRefreshInfo.setText(getString(R.string.refreshed_at, refreshTime));
        return view;
    }

}
