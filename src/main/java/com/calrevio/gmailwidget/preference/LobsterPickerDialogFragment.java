/*
 * Shows a color wheel with shade and opacity sliders as the dialog of a picker preference. The
 * view is created and bound, then filled from the preference's stored values. When the user
 * confirms, the current wheel and slider state is packed into a LobsterPickerColor and passed to
 * the preference's change listener.
 */
package com.calrevio.gmailwidget.preference;

import android.content.Context;
import android.os.Bundle;
import android.support.v14.preference.PreferenceDialogFragment;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.calrevio.gmailwidget.R;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.larswerkman.lobsterpicker.sliders.LobsterOpacitySlider;
import com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider;

public class LobsterPickerDialogFragment extends PreferenceDialogFragment {
    @Bind(R.id.lobsterpicker)
    LobsterPicker mPicker;
    @Bind(R.id.shadeslider)
    LobsterShadeSlider mShadeSlider;
    @Bind(R.id.opacityslider)
    LobsterOpacitySlider mOpacitySlider;

    public static LobsterPickerDialogFragment newInstance(String key) {
        LobsterPickerDialogFragment fragment = new LobsterPickerDialogFragment();
        // PreferenceDialogFragment reads the "key" argument to find its preference, so the
        // argument must use exactly this name.
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        View dialogView = super.onCreateDialogView(context);
        // Binding must come first, because the fields stay null until it runs and addDecorator
        // would fail on them.
        ButterKnife.bind(this, dialogView);

        mPicker.addDecorator(mShadeSlider);
        mPicker.addDecorator(mOpacitySlider);
        return dialogView;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        bindView();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Cancelling or dismissing leaves the listener uncalled.
        if (positiveResult) {
            // Notify listeners
            getPickerPreference().callChangeListener(getColor());
        }
    }

    private void bindView() {
        // Init dialog values
        setColorPosition(getPickerPreference().getColorPosition());
        setHistory(getPickerPreference().getColor());
        setColorSpacePosition(getPickerPreference().getColorSpacePosition());
        setOpacityPosition(getPickerPreference().getOpacityPosition());
    }

    /**
     * Takes the resulting color and wheel position from the picker, the shade position from the
     * shade slider and the opacity from the opacity slider.
     */
    private LobsterPickerColor getColor() {
        // Collect current picker values
        LobsterPickerColor color = new LobsterPickerColor();

        color.setResultingColor(mPicker.getColor());
        color.setWheelPosition(mPicker.getColorPosition());
        color.setColorSpacePosition(mShadeSlider.getShadePosition());
        color.setOpacityPosition(mOpacitySlider.getOpacity());

        return color;
    }

    private LobsterPickerPreference getPickerPreference() {
        // The cast fails if this fragment is attached to any preference other than a
        // LobsterPickerPreference.
        return (LobsterPickerPreference) getPreference();
    }

    private void setHistory(int history) {
        mPicker.setHistory(history);
    }

    private void setColorPosition(int colorPosition) {
        mPicker.setColorPosition(colorPosition);
    }

    private void setColorSpacePosition(int colorSpacePosition) {
        mShadeSlider.setShadePosition(colorSpacePosition);
    }

    private void setOpacityPosition(int opacityPosition) {
        mOpacitySlider.setOpacity(opacityPosition);
    }

}
