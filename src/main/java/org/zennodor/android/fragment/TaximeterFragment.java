/*
 * Lists the taximeters returned by functions.getTaximeters() and opens the edit dialog for the one
 * tapped. The adapter keeps the very list it was given. A row's click hands its TaximeterHolder to
 * editTaximeter, which passes that same object to the dialog as its initial value. When the dialog
 * reports a result, the fragment finds that object in the adapter's list with indexOf and redraws
 * only that row, so the list is never reloaded.
 */
package org.zennodor.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prilevel.androidtools.interfaces.DIALOG_MODE;
import com.prilevel.androidtools.ui.RecyclerView;

import java.util.List;

import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.android.controller.DialogFragmentController;
import org.zennodor.android.helper.RecyclerViewBuilder;
import org.zennodor.android.holder.DialogParamsHolder;
import org.zennodor.android.holder.TaximeterHolder;
import org.zennodor.constants.EnumConstants;

/**
 * The taximeters of the driver's car, one per car type. A row opens the edit dialog for its
 * taximeter; the saved prices are redrawn in that row.
 */
public class TaximeterFragment extends MainFragment {
    /**
     * Created in onViewCreated. The dialog callback reads it to find and refresh the edited row,
     * so it must exist before any row can be tapped.
     */
    private TaximeterAdapter adapter;

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.TAXIMETERS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.fragment_taximeters, container, false);

        setTitle(R.string.frag_title_taximeters);

        return main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter stores this list reference directly. Both row binding and the lookup in
        // editTaximeter read it.
        adapter = new TaximeterAdapter(functions.getTaximeters(), this::editTaximeter);

        RecyclerView list = view.findViewById(R.id.listView);
        new RecyclerViewBuilder().build(requireContext(), list, view.findViewById(R.id.viewEmpty), R.drawable.divider_orders, adapter);
    }

    /**
     * Opens the EDIT_TAXIMETER dialog with the tapped holder as its initial value. Only the result
     * callback touches the list; cancelling leaves the rows as they were.
     */
    private void editTaximeter(TaximeterHolder taximeter) {
        DialogFragmentController.make(new DialogParamsHolder()
                        .setMode(EnumConstants.DIALOG_MODE.EDIT_TAXIMETER)
                        .setTitle(getString(R.string.frag_title_taximeters))
                        .setInitValue(taximeter)
                        .setOnDialogResult(new com.prilevel.androidtools.holder.DialogParamsHolder.OnDialogResult() {
                            @Override
                            public void showResult(DIALOG_MODE mode, Object result) {
                                // The dialog changed the holder in place once the server took it.
                                int position = adapter.getList().indexOf(taximeter);
                                // indexOf compares with equals and returns -1 for a holder no
                                // longer in the list. That case is skipped, so notifyItemChanged
                                // never gets a negative position.
                                if (position >= 0)
                                    adapter.notifyItemChanged(position);
                            }

                            @Override
                            public void cancel(DIALOG_MODE mode) {

                            }
                        }), getChildFragmentManager())
                .show();
    }

    /**
     * Lets the static adapter report a tap without holding the fragment. The fragment supplies
     * editTaximeter as a method reference.
     */
    private interface OnTaximeterClick {
        void onClick(TaximeterHolder taximeter);
    }

    /**
     * Binds each TaximeterHolder to list_item_taximeter, showing the car type title and four
     * formatted prices.
     */
    private static class TaximeterAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<TaximeterAdapter.ViewHolder> {
        private final List<TaximeterHolder> list;
        private final OnTaximeterClick onClick;

        TaximeterAdapter(List<TaximeterHolder> list, OnTaximeterClick onClick) {
            this.list = list;
            this.onClick = onClick;
        }

        /**
         * Exposes the live backing list so the fragment can find a holder's position after an
         * edit.
         */
        List<TaximeterHolder> getList() {
            return list;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_taximeter, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            TaximeterHolder taximeter = list.get(position);
            Context context = holder.itemView.getContext();
            Functions functions = Functions.getInstance();

            holder.textCarType.setText(taximeter.getCarType().getTitle());
            // The template receives four prices in this order: boarding, base, external and still
            // price, each passed through Functions.formatPrice.
            holder.textPrices.setText(context.getString(R.string.frag_template_taximeter_prices,
                    functions.formatPrice(taximeter.getBoardingPrice()),
                    functions.formatPrice(taximeter.getPrice()),
                    functions.formatPrice(taximeter.getExternalPrice()),
                    functions.formatPrice(taximeter.getStillPrice())));
            // The listener is set again on every bind, replacing the one from the holder's
            // previous item. A recycled row therefore always reports the taximeter it currently
            // shows.
            holder.itemView.setOnClickListener(v -> onClick.onClick(taximeter));
        }

        static class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
            private final TextView textCarType, textPrices;

            ViewHolder(View view) {
                super(view);
                textCarType = view.findViewById(R.id.textCarType);
                textPrices = view.findViewById(R.id.textPrices);
            }
        }
    }
}
