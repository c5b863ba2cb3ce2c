/*
 * Lets the user pick one content source for a widget and opens it. newInstance stores the app
 * widget id. onCreate builds a PersistenceManager for that id. onCreateView binds the
 * RecyclerView, loads the sources and gives them to a single-choice adapter that reports clicks
 * back to this fragment. A click views the chosen source and then finishes the hosting activity.
 * mSources is set in onCreateView, and clicks index into it.
 */
package com.calrevio.gmailwidget.fragment;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.adapter.ContentSourceAdapter;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.source.ContentSource;
import com.calrevio.gmailwidget.view.RecyclerViewClickListener;

import java.util.List;

/**
 * Displays a {@link android.support.v7.widget.RecyclerView} with a list of available sources
 * from which to retrieve conversations and open email client application to view a conversation.
 */
public class SingleChoiceListFragment extends Fragment implements RecyclerViewClickListener{
    public static final String TAG = SingleChoiceListFragment.class.getSimpleName();

    private static final String KEY_WIDGET_ID = "key_widget_id";

    private PersistenceManager mPersistenceManager;

    @Bind(R.id.simple_list)
    RecyclerView mRecyclerView;

    private List<ContentSource> mSources;

    public static SingleChoiceListFragment newInstance(int appWidgetId) {
        SingleChoiceListFragment listFragment = new SingleChoiceListFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(KEY_WIDGET_ID, appWidgetId);
        listFragment.setArguments(arguments);

        return listFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the arguments set by newInstance; a fragment built any other way has null
        // arguments here.
        int appWidgetId = getArguments().getInt(KEY_WIDGET_ID);
        mPersistenceManager = new PersistenceManager(getActivity(), appWidgetId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        // Must run before mRecyclerView is touched, since it assigns that field.
        ButterKnife.bind(this, v);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // The same list is kept in mSources, so an adapter position maps straight back to its
        // source.
        mSources = mPersistenceManager.getSources(true);
        mRecyclerView.setAdapter(new ContentSourceAdapter(mSources, ContentSourceAdapter.Mode.SINGLE_CHOICE, this));
        return v;
    }

    /**
     * An implementation of {@link com.calrevio.gmailwidget.view.RecyclerViewClickListener}
     * to handle click events on an {@link android.view.View} from
     * {@link com.calrevio.gmailwidget.adapter.ContentSourceAdapter}
     *
     * @param position position in the list
     * @param isChecked true if view is checked, false if unchecked
     */
    @Override
    public void recyclerViewListClicked(int position, boolean isChecked) {
        try {
            // position comes from the adapter, which holds this same list in the same order.
            mSources.get(position).view();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.error_activity_not_found, Toast.LENGTH_LONG).show();
        } finally {
            // The activity closes after a successful view and after the toast when no app is
            // found; any other exception still closes it and then propagates.
            getActivity().finish();
        }
    }
}
