/*
 * Lists a driver's cars as radio rows reading "number, color, model" and reports any row's change
 * to a dialog click listener along with the row position. The car that is current when the adapter
 * is created is drawn activated and bold, and cars that are not active are disabled.
 */
package org.zennodor.android.adapter;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.zennodor.R;
import org.zennodor.android.holder.CarHolder;

public class SelectCarAdapter extends RecyclerView.Adapter<SelectCarAdapter.ViewHolder> {
	private List<CarHolder> list;
	private DialogInterface.OnClickListener onItemClickListener;
	private CarHolder currentCar;

	public SelectCarAdapter(List<CarHolder> list, DialogInterface.OnClickListener onItemClickListener, CarHolder currentCar) {
		this.list = list;
		this.onItemClickListener = onItemClickListener;
		this.currentCar = currentCar;
	}

	@Override
	public int getItemCount() {
		return this.list.size();
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_car, null);

		// -1 is passed when there is no current car, so the holder never has to check for a null
		// car.
		return new ViewHolder(
				view,
				this.onItemClickListener,
				this.currentCar != null ? this.currentCar.getId() : -1
		);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		holder.bind(this.list.get(position), position);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private DialogInterface.OnClickListener onItemClickListener;
		private RadioButton radioButton;
		/**
		 * Set only at creation, so it stays fixed for the holder's lifetime.
		 */
		private int currentCarId;

		ViewHolder(View view, DialogInterface.OnClickListener onItemClickListener, int currentCarId) {
			super(view);
			this.onItemClickListener = onItemClickListener;
			this.currentCarId = currentCarId;
			this.radioButton = view.findViewById(R.id.checkBox);
		}

		void bind(CarHolder car, int position) {
			this.radioButton.setText(
					String.format(
							"%s, %s, %s",
							car.getCarNumber(),
							car.getCarColor(),
							car.getCarModel()
					)
			);
			this.radioButton.setEnabled(car.isActive());
			// Fires on both check and uncheck, passing a null dialog and the bound position; the
			// lambda is replaced on each bind so a recycled row reports its new position.
			this.radioButton.setOnCheckedChangeListener(
					(compoundButton, checked) -> this.onItemClickListener.onClick(null, position)
			);

			// Compares ids rather than objects, so a different CarHolder instance for the same car
			// still matches.
			if (car.getId() == this.currentCarId) {
				this.radioButton.setActivated(true);
				this.radioButton.setTypeface(this.radioButton.getTypeface(), Typeface.BOLD);
			} else {
				this.radioButton.setActivated(false);
				this.radioButton.setTypeface(this.radioButton.getTypeface(), Typeface.NORMAL);
			}
		}

	}

}
