/*
 * Finds the picker wheel and its shade and opacity sliders in the given source and assigns them to
 * the dialog fragment's fields. unbind clears those fields again.
 */
package com.calrevio.gmailwidget.preference;

import android.view.View;

import butterknife.ButterKnife;

import com.calrevio.gmailwidget.R;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.larswerkman.lobsterpicker.sliders.LobsterOpacitySlider;
import com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider;

/**
 * ButterKnife Generated Boilerplate code
 */
public class LobsterPickerDialogFragment$$ViewBinder<T extends LobsterPickerDialogFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with an error naming the field when that id is missing, so the
        // dialog layout must contain all three views.
        view = finder.findRequiredView(source, R.id.lobsterpicker, "field 'mPicker'");
        target.mPicker = finder.castView(view, R.id.lobsterpicker, "field 'mPicker'");
        view = finder.findRequiredView(source, R.id.shadeslider, "field 'mShadeSlider'");
        target.mShadeSlider = finder.castView(view, R.id.shadeslider, "field 'mShadeSlider'");
        view = finder.findRequiredView(source, R.id.opacityslider, "field 'mOpacitySlider'");
        target.mOpacitySlider = finder.castView(view, R.id.opacityslider, "field 'mOpacitySlider'");
    }


    @Override
    public void unbind(T target) {
        // Dropping the references lets the views be released once the dialog's view is gone.
        target.mPicker = null;
        target.mShadeSlider = null;
        target.mOpacitySlider = null;
    }
}
