/*
 * Builds a bottom-sheet list with one row per reason, in list order, labelled by its title, and
 * passes the tapped ReasonHolder to the callback. The list and the callback are held only in
 * fields. A sheet recreated through the no-argument constructor therefore has neither, shows no
 * rows and dismisses itself on start.
 */
package org.zennodor.android.dialog.bottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.zennodor.R;
import org.zennodor.android.holder.ReasonHolder;

/**
 * Lists the titles of the given reasons and reports the chosen reason.
 */
public class SelectReasonDialog extends MainBottomSheetDialog {
    private List<ReasonHolder> reasons;
    private OnReasonSelected onReasonSelected;

    public SelectReasonDialog(List<ReasonHolder> reasons, OnReasonSelected onReasonSelected) {
        this.reasons = reasons;
        this.onReasonSelected = onReasonSelected;
    }

    /**
     * Used when the system recreates the sheet; without a callback it closes in onStart.
     */
    public SelectReasonDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflateList(inflater, container, R.string.title_select_reason);

        // The reasons list is only read when a callback is present; an empty list gives a sheet
        // with just its header.
        if (onReasonSelected != null) {
            for (ReasonHolder reason : reasons) {
                // Each row's lambda captures its own reason, so two equal entries become two rows,
                // each reporting its own object.
                addItem(layout, reason.getTitle(), v -> onReasonSelected.onSelected(reason));
            }
        }

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (onReasonSelected == null) {
            dismiss();
        }
    }

    public interface OnReasonSelected {
        void onSelected(ReasonHolder reason);
    }
}
