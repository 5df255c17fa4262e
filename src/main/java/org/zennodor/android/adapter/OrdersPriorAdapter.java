/*
 * Lists orders as expandable rows. Tapping a row toggles an accept panel with scale animations,
 * and the panel's buttons either close it or pass the order to the caller's OnSubmitClick for
 * confirming or reserving. The expanded state is stored on each OrderHolder rather than in the
 * row, so a recycled row is rebuilt from its order. Bind sets the panel, comment, reserved label
 * and buttons from the order's status, its selection and its device id compared with the current
 * driver's. The adapter keeps the list object it was given.
 */
package org.zennodor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilevel.androidtools.holder.DateTimeHolder;

import java.util.List;

import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.holder.AddressHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.android.interfaces.OnSubmitClick;

public class OrdersPriorAdapter extends RecyclerView.Adapter<OrdersPriorAdapter.ViewHolder> {
	private List<OrderHolder> list;
	private OnSubmitClick onSubmitClick;

	public OrdersPriorAdapter(List<OrderHolder> list, OnSubmitClick onSubmitClick) {
		this.list = list;
		this.onSubmitClick = onSubmitClick;
	}

	public List<OrderHolder> getList() {
		return this.list;
	}

	public OnSubmitClick getOnSubmitClick() {
		return this.onSubmitClick;
	}

	@Override
	public int getItemCount() {
		return this.list.size();
	}

	@NonNull
	@Override
	public OrdersPriorAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.list_item_order_prior, null);

		// Every holder gets the same OnSubmitClick, so all rows report to one receiver.
		return new OrdersPriorAdapter.ViewHolder(this.onSubmitClick, view);
	}

	@Override
	public void onBindViewHolder(@NonNull OrdersPriorAdapter.ViewHolder holder, int position) {
		holder.bind(this.list.get(position));
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private OnSubmitClick onSubmitClick;
		private View layoutOrder, layoutOrderAccept;
		private TextView textDate, textTime, textAddress, textComment, textReserved;
		private Button btnSubmit1, btnSubmit2, btnSubmit3;

		public ViewHolder(OnSubmitClick onSubmitClick, View view) {
			super(view);
			this.onSubmitClick = onSubmitClick;
			this.layoutOrder = view.findViewById(R.id.layoutOrder);
			this.layoutOrderAccept = view.findViewById(R.id.layoutOrderAccept);
			this.textDate = view.findViewById(R.id.textDate);
			this.textTime = view.findViewById(R.id.textTime);
			this.textAddress = view.findViewById(R.id.textAddress);
			this.textComment = view.findViewById(R.id.textComment);
			this.textReserved = view.findViewById(R.id.textReserved);
			this.btnSubmit1 = view.findViewById(R.id.btnSubmit1);
			this.btnSubmit2 = view.findViewById(R.id.btnSubmit2);
			this.btnSubmit3 = view.findViewById(R.id.btnSubmit3);
		}

		void bind(OrderHolder order) {
			AddressHolder addressFrom = order.getAddressFrom();
			// The address reads as the full address followed by the province, for example "Main St
			// 5, North".
			this.textAddress.setText(String.format("%s, %s", addressFrom.getAddressFull(), addressFrom.getProvince()));
			// An empty comment hides the view entirely rather than leaving a blank line.
			if (order.getComments().isEmpty()) {
				this.textComment.setVisibility(View.GONE);
			} else {
				this.textComment.setText(order.getComments());
				this.textComment.setVisibility(View.VISIBLE);
			}
			// Collapses the panel without animation when the order is not selected or its status
			// is taked; the inner check skips the call when the panel is already gone.
			if (!order.isSelected() || order.getStatus().isTaked()) {
				if (this.layoutOrderAccept.getVisibility() != View.GONE) {
					this.layoutOrderAccept.setVisibility(View.GONE);
				}
			}

			DateTimeHolder dateTime = new DateTimeHolder(order.getArrivalTime());
			this.textDate.setText(dateTime.getDateString());
			this.textTime.setText(dateTime.getTimeString());

			// A row whose order carries this device's id is marked selected and labelled;
			// otherwise the label is INVISIBLE, which keeps its space in the layout.
			if (order.getDeviceId().equals(StaticVariables.getDriver().getDeviceId())) {
				this.layoutOrder.setSelected(true);
				this.textReserved.setVisibility(View.VISIBLE);
			} else {
				this.layoutOrder.setSelected(false);
				this.textReserved.setVisibility(View.INVISIBLE);
			}

			// Fills the attribute list inside the panel on every bind, even while the panel stays
			// hidden.
			Functions.getInstance().setAttributes(this.layoutOrderAccept.getContext(), this.layoutOrderAccept.findViewById(R.id.listAttributes), order);

			// Expands with animation only for a selected new order whose panel is not yet visible,
			// so rebinding an open row does not replay the animation.
			if (order.isSelected() && order.getStatus().isOrderNew() && this.layoutOrderAccept.getVisibility() != View.VISIBLE) {
				this.showLayoutOrderAccept();
			}

			// An empty device id shows the reserve button (btnSubmit3, onReserveClick); any other
			// device id shows the confirm button (btnSubmit2, onConfirmClick) instead.
			if (order.getDeviceId().isEmpty()) {
				this.btnSubmit3.setVisibility(View.VISIBLE);
				this.btnSubmit2.setVisibility(View.GONE);
			} else {
				this.btnSubmit3.setVisibility(View.GONE);
				this.btnSubmit2.setVisibility(View.VISIBLE);
			}

			// Listeners are set again on every bind so a recycled row acts on its current order;
			// the stored flag is flipped first so the next bind agrees with what is shown.
			this.layoutOrder.setOnClickListener(view -> {
						order.setSelected(!order.isSelected());
						if (order.isSelected()) {
							this.showLayoutOrderAccept();
						} else {
							this.hideLayoutOrderAccept();
						}
					}
			);

			// Closes the panel and clears the order's selection, the same result as tapping an
			// open row.
			this.btnSubmit1.setOnClickListener(view -> {
						order.setSelected(false);
						this.hideLayoutOrderAccept();
					}
			);

			this.btnSubmit2.setOnClickListener(view -> onSubmitClick.onConfirmClick(order));
			this.btnSubmit3.setOnClickListener(view -> onSubmitClick.onReserveClick(order));
		}

		private void showLayoutOrderAccept() {
			// The panel becomes visible right after the animation starts, so it scales in while
			// shown.
			Animation scaleDown = AnimationUtils.loadAnimation(this.itemView.getContext(), R.anim.scale_down);

			this.layoutOrderAccept.startAnimation(scaleDown);
			this.layoutOrderAccept.setVisibility(View.VISIBLE);
		}

		private void hideLayoutOrderAccept() {
			Animation scaleUp = AnimationUtils.loadAnimation(this.itemView.getContext(), R.anim.scale_up);

			scaleUp.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Hiding waits for the animation to end; setting GONE earlier would cut the
					// scale-up short.
					OrdersPriorAdapter.ViewHolder.this.layoutOrderAccept.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			this.layoutOrderAccept.startAnimation(scaleUp);
		}
	}
}
