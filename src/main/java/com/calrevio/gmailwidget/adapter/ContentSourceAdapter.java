/*
 * Shows a list of ContentSource items in a RecyclerView, with each row's layout picked by the Mode
 * given at construction. Binding fills the label, hides the account line when it is empty and
 * hides the unread badge at zero, and it sets the checkbox and colour indicator only when the row
 * has them. Taps go to the RecyclerViewClickListener. A row with a checkbox toggles it and reports
 * the new state through the checked-change handler. A row without one reports its position with
 * false.
 */
package com.calrevio.gmailwidget.adapter;

import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.source.ContentSource;
import com.calrevio.gmailwidget.view.RecyclerViewClickListener;

import java.util.List;

public class ContentSourceAdapter extends RecyclerView.Adapter<ContentSourceAdapter.ViewHolder> {

    public enum Mode {SINGLE_CHOICE, MULTIPLE_CHOICE}

    private final List<ContentSource> mDataSet;
    private final Mode mMode;
    private final RecyclerViewClickListener mListener;

    /**
     * Blocks construction without data, leaving the public constructor as the only way to build an
     * adapter.
     */
    private ContentSourceAdapter() {
        throw new IllegalArgumentException("Need some data to display");
    }

    /**
     * The list is kept as given and read directly for the count and for each bind. A null list is
     * rejected, but mode and listener are not checked.
     */
    public ContentSourceAdapter(List<ContentSource> dataSet, Mode mode, RecyclerViewClickListener listener) {
        if (dataSet == null) {
            throw new IllegalArgumentException("Need some data to display");
        }

        mDataSet = dataSet;
        mMode = mode;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A null mode leaves this at 0, which is not a layout resource, so inflation would fail.
        int layout = 0;

        if (mMode == Mode.SINGLE_CHOICE) {
            layout = R.layout.list_item_content_source_selectable;
        } else if (mMode == Mode.MULTIPLE_CHOICE) {
            layout = R.layout.list_item_content_source_checkable;
        }

        View v = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ContentSource item = mDataSet.get(position);

        //noinspection ConstantConditions
        onBindViewHolder(holder, item);
    }

    private void onBindViewHolder(ViewHolder holder, ContentSource item) {
        if (holder.checkbox != null) {
            holder.checkbox.setChecked(item.isActive());
        }

        if (holder.colorIndicator != null) {
            try {
                holder.colorIndicator.setImageResource(item.getColorResId());
            } catch (Resources.NotFoundException e) {
                // No color resource for this source, leave the indicator as it is
            }
        }

        // Update text fields
        holder.primaryText.setText(item.getLabel());

        if (TextUtils.isEmpty(item.getAccount())) {
            holder.secondaryText.setVisibility(View.GONE);
        } else {
            holder.secondaryText.setVisibility(View.VISIBLE);
            holder.secondaryText.setText(item.getAccount());
        }

        // Unread items count
        if (item.getUnreadCount() == 0) {
            holder.unreadCount.setVisibility(View.INVISIBLE);
        } else {
            holder.unreadCount.setVisibility(View.VISIBLE);
            holder.unreadCount.setText(String.valueOf(item.getUnreadCount()));
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * An inner class rather than a static one, so its handlers can reach the adapter's listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @Nullable
        @Bind(R.id.colorIndicator)
        ImageView colorIndicator;

        @Nullable
        @Bind(R.id.checkBox)
        CheckBox checkbox;

        @Bind(R.id.label_primary)
        TextView primaryText;

        @Bind(R.id.label_secondary)
        TextView secondaryText;

        @Bind(R.id.label_unread_count)
        TextView unreadCount;

        @Nullable
        @OnCheckedChanged(R.id.checkBox)
        void onCheckedChanged(boolean isChecked) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder is not
            // currently bound to a position, and that value is passed on as is.
            mListener.recyclerViewListClicked(getAdapterPosition(), isChecked);
        }

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Toggling the checkbox triggers the checked-change handler above, so the listener
            // hears about the tap from there and not from this method.
            if (checkbox != null) {
                checkbox.setChecked(!checkbox.isChecked());
            } else {
                mListener.recyclerViewListClicked(getAdapterPosition(), false);
            }
        }
    }
}
