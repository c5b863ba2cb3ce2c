package com.calrevio.gmailwidget.view;

/**
 * One callback for taps on a row and for changes of its checkbox.
 */
public interface RecyclerViewClickListener {

    /**
     * Invoked when a RecyclerView item was clicked
     * @param position clicked item position
     * @param isChecked whether the row is checked; rows without a checkbox report false
     */
    void recyclerViewListClicked(int position, boolean isChecked);
}
