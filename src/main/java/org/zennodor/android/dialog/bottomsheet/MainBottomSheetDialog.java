package org.zennodor.android.dialog.bottomsheet;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.zennodor.R;

/**
 * Base of the app's bottom sheets. Sheets open fully, and the choice sheets build their rows with
 * inflateList and addItem.
 */
public class MainBottomSheetDialog extends BottomSheetDialogFragment {

    @Override
    public void onStart() {
        super.onStart();

        // Dragging down closes the sheet instead of stopping at the collapsed height.
        Dialog dialog = getDialog();
        if (dialog instanceof BottomSheetDialog) {
            BottomSheetBehavior<FrameLayout> behavior = ((BottomSheetDialog) dialog).getBehavior();
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * A titled, empty list of choices.
     */
    protected View inflateList(LayoutInflater inflater, ViewGroup container, @StringRes int title) {
        View layout = inflater.inflate(R.layout.dialog_select, container, false);

        TextView textHeader = layout.findViewById(R.id.textHeader);
        textHeader.setText(title);

        return layout;
    }

    /**
     * Adds one row to a layout from inflateList. A tap closes the sheet before the row's action
     * runs.
     */
    protected void addItem(View layout, CharSequence text, View.OnClickListener onClickListener) {
        ViewGroup layoutItems = layout.findViewById(R.id.layoutItems);

        TextView item = (TextView) LayoutInflater.from(layout.getContext())
                .inflate(R.layout.list_item_select, layoutItems, false);
        item.setText(text);
        item.setOnClickListener(v -> {
            dismiss();
            onClickListener.onClick(v);
        });

        layoutItems.addView(item);
    }
}
