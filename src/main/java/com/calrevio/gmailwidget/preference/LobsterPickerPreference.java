/*
 * Holds a colour as a LobsterPickerColor built from its stored string. The starting value is the
 * persisted string, else the XML default, else R.string.default_colors. A value that the change
 * listeners accept replaces the current colour and is stored again as its string. The getters read
 * the colour and the picker positions from that current value.
 */
package com.calrevio.gmailwidget.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.calrevio.gmailwidget.R;

/**
 * Keeps a LobsterPickerColor as its string. LobsterPickerDialogFragment edits it; the colour
 * chosen with OK is stored once the change listeners accept it.
 */
public class LobsterPickerPreference extends DialogPreference {

    /**
     * Null until onSetInitialValue runs; every getter below throws before then.
     */
    private LobsterPickerColor mColor;

    public LobsterPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_lobster_picker);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // An XML default wins over the app-wide resource, and a persisted string wins over both
        // when restoring.
        String fallback = defaultValue != null ? (String) defaultValue : getContext().getString(R.string.default_colors);
        mColor = LobsterPickerColor.fromString(restorePersistedValue ? getPersistedString(fallback) : fallback);
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        boolean accepted = super.callChangeListener(newValue);
        if (accepted) {
            // The new value must be a LobsterPickerColor; a plain string here throws
            // ClassCastException. It is stored through toString, which fromString reads back at
            // the next start.
            mColor = (LobsterPickerColor) newValue;
            persistString(mColor.toString());
        }
        return accepted;
    }

    public int getColor() {
        return mColor.getResultingColor();
    }

    public int getColorPosition() {
        return mColor.getWheelPosition();
    }

    public int getColorSpacePosition() {
        return mColor.getColorSpacePosition();
    }

    public int getOpacityPosition() {
        return mColor.getOpacityPosition();
    }
}
