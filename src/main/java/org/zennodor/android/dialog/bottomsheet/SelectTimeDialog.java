/*
 * Builds a bottom-sheet list with one row per integer in the arrival-minutes resource array, in
 * array order, each labelled through a format template. The tapped value goes to the callback. The
 * callback lives only in a field, so a sheet recreated through the no-argument constructor shows
 * no rows and dismisses itself on start.
 */
package org.zennodor.android.dialog.bottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zennodor.R;

/**
 * Offers the arrival times (R.array.arrival_minutes) and reports the chosen minutes.
 */
public class SelectTimeDialog extends MainBottomSheetDialog {
    private OnTimeSelected onTimeSelected;

    public SelectTimeDialog(OnTimeSelected onTimeSelected) {
        this.onTimeSelected = onTimeSelected;
    }

    /**
     * Used when the system recreates the sheet; without a callback it closes in onStart.
     */
    public SelectTimeDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflateList(inflater, container, R.string.title_select_time);

        if (onTimeSelected != null) {
            // The array is read from resources each time the view is made; an empty array leaves
            // only the header.
            for (int minutes : getResources().getIntArray(R.array.arrival_minutes)) {
                // The same int is both the template's format argument and the reported value, so a
                // row's label and its result always match.
                addItem(layout, getString(R.string.template_arrival_minutes, minutes),
                        v -> onTimeSelected.onSelected(minutes));
            }
        }

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (onTimeSelected == null) {
            dismiss();
        }
    }

    public interface OnTimeSelected {
        void onSelected(int minutes);
    }
}
