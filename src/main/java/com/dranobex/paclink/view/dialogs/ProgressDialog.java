/*
 * Shows a title-less dialog whose whole content is one indeterminate ProgressBar: onCreate sets
 * STYLE_NO_TITLE before the dialog is built, and onCreateView returns the spinner itself instead
 * of inflating a layout.
 */
package com.dranobex.paclink.view.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Untitled dialog with a progress spinner, shown while a send to Decisiv runs.
 */
public class ProgressDialog extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ProgressBar spinner = new ProgressBar(getActivity());
        spinner.setIndeterminate(true);
        // 24 dp converted to pixels and truncated by the cast, so a 2.0-density screen gives 48 px
        // of padding on each side.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        spinner.setPadding(padding, padding, padding, padding);
        return spinner;
    }
}
