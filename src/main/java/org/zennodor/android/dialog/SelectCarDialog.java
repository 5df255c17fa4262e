package org.zennodor.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prilevel.androidtools.ui.RecyclerView;

import org.zennodor.R;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.adapter.SelectCarAdapter;
import org.zennodor.android.helper.RecyclerViewBuilder;
import org.zennodor.android.holder.DriverHolder;

/**
 * Lists the driver's cars. A tapped row goes to the params' item listener with its index in
 * getDriverInfo().getCars(); the close button goes to the params' listener.
 */
public class SelectCarDialog extends MainDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog();

        if (getDialogParams() != null) {
            Context context = requireContext();
            DriverHolder driver = StaticVariables.getDriver();

            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_select_car, null);

            // The adapter reports rows with a null dialog, so this dialog is passed on instead:
            // the item listener may dismiss it.
            SelectCarAdapter adapter = new SelectCarAdapter(driver.getDriverInfo().getCars(),
                    (dialog, which) -> getDialogParams().getItemOnClickListener().onClick(getDialog(), which),
                    driver.getCar());

            RecyclerView listView = v.findViewById(R.id.listView);
            new RecyclerViewBuilder().build(context, listView, null, R.drawable.divider_vertical, adapter);

            builder.setTitle(getDialogParams().getTitle());
            builder.setView(v);
            builder.setNegativeButton(R.string.close, getDialogParams().getOnClickListener());
        }

        return builder.create();
    }
}
