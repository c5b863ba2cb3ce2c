/*
 * Lets the user pick which content sources feed one widget. onCreate loads every source, active or
 * not, for the widget id taken from the arguments. onCreateView shows them in a multiple-choice
 * list. Checkbox taps and the select-all and select-none buttons change only the in-memory active
 * flags. The flags are persisted in onPause and on Apply, which also starts a refresh and closes
 * the activity. onCreate must run before onCreateView, because the adapter is built on mSources.
 */
package com.calrevio.gmailwidget.fragment;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.adapter.ContentSourceAdapter;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.service.UpdateService;
import com.calrevio.gmailwidget.source.ContentSource;
import com.calrevio.gmailwidget.view.RecyclerViewClickListener;

import java.util.List;

public class FilterLabelFragment extends Fragment implements RecyclerViewClickListener {

    public static final String TAG = FilterLabelFragment.class.getSimpleName();

    @Bind(R.id.simple_list) RecyclerView mRecyclerView;

    private PersistenceManager mPersistenceManager;

    /**
     * Argument key holding the widget id; newInstance writes it and onCreate reads it.
     */
    public static final String KEY_WIDGET_ID = "key_widget_id";
    private int mAppWidgetId;

    private ContentSourceAdapter mAdapter;
    /**
     * The same list is shared with the adapter, so flags changed here are what the list displays
     * and what save writes.
     */
    private List<ContentSource> mSources;


    @OnClick(R.id.button_select_none)
    void onSelectNone() {
        // Every source is deactivated, and notifyDataSetChanged redraws all checkboxes to match.
        for (ContentSource source : mSources) {
            source.setActive(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    @OnClick(R.id.button_select_all)
    void onSelectAll() {
        for (ContentSource source : mSources) {
            source.setActive(true);
        }
        mAdapter.notifyDataSetChanged();
    }

    @OnClick(R.id.button_apply_selection)
    void onApply() {
        saveAndFinish();
    }

    public static FilterLabelFragment newInstance(int appWidgetId) {
        FilterLabelFragment fragment = new FilterLabelFragment();
        Bundle args = new Bundle();
        // Storing the id in arguments lets it survive fragment recreation.
        args.putInt(KEY_WIDGET_ID, appWidgetId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id yields INVALID_APPWIDGET_ID.
        mAppWidgetId = getArguments().getInt(KEY_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        mPersistenceManager = new PersistenceManager(getActivity(), mAppWidgetId);
        // false asks for all sources, not only active ones, so inactive sources can be switched
        // on.
        mSources = mPersistenceManager.getSources(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_with_buttons, container, false);
        ButterKnife.bind(this, view);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new ContentSourceAdapter(mSources, ContentSourceAdapter.Mode.MULTIPLE_CHOICE, this);
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void recyclerViewListClicked(int position, boolean checked) {
        // The position indexes mSources directly; this holds because the adapter was built on that
        // same list.
        mSources.get(position).setActive(checked);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps choices made without pressing Apply; after Apply each source is
        // simply persisted again.
        save();
    }


    private void saveAndFinish() {
        save();
        // The refresh follows the save so the update reads the new active set.
        UpdateService.startRefresh(getActivity(), mAppWidgetId);
        getActivity().finish();
    }

    private void save() {
        for (ContentSource source : mSources) {
            mPersistenceManager.persist(source);
        }
    }

}
