/*
 * Bottom sheet that shows the driver's car as text and lists its types through a CarTypesAdapter
 * built on the same car. onCreateView reads the car from the shared driver state, fills the views
 * only when a car is present, and otherwise asks to dismiss.
 */
package org.zennodor.android.dialog.bottomsheet;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilevel.androidtools.ui.RecyclerView;

import org.zennodor.R;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.adapter.CarTypesAdapter;
import org.zennodor.android.helper.RecyclerViewBuilder;
import org.zennodor.android.holder.CarHolder;

public class CarTypesDialog extends MainBottomSheetDialog {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.dialog_car_types, container, false);

        CarHolder car = StaticVariables.getDriver().getCar();
        // With no car the layout is still returned, but it stays unfilled and the sheet is
        // dismissed with state loss allowed.
        if (car != null) {
            setUpDialog(layout, layout.getContext(), car);
        } else {
            dismissAllowingStateLoss();
        }

        return layout;
    }

    private void setUpDialog(View layout, Context context, CarHolder car) {
        RecyclerViewBuilder recyclerViewBuilder = new RecyclerViewBuilder();

        RecyclerView carList = layout.findViewById(R.id.listView);

        // No empty-state view is passed, and the adapter is bound to this car alone.
        recyclerViewBuilder.build(context, carList, null, R.drawable.divider_vertical, new CarTypesAdapter(car));

        TextView carText = layout.findViewById(R.id.textCar);
        carText.setText(car.getCarFormatted());
    }
}
