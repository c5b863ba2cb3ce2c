package com.calrevio.gmailwidget.view;

/**
 * One callback covers both click kinds; isLongClick tells them apart.
 */
public interface RecyclerViewClickListener {

    /**
     * Invoked when a RecyclerView item was clicked
     * @param position clicked item position
     * @param isLongClick whether long click was performed
     */
    void recyclerViewListClicked(int position, boolean isLongClick);
}
