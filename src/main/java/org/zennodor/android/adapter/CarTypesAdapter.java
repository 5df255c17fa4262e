/*
 * Shows one checkbox row per car type of a single car, main types first and then the rest, and
 * keeps the car's active-type bit mask in step with the boxes. Binding reads the mask to check
 * each box. A toggle changes the mask on the shared CarHolder at once and sends the whole new mask
 * to the server, handing the answer a callback that flips that bit back. Main types are listed but
 * cannot be toggled.
 */
package org.zennodor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilevel.androidtools.network.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.zennodor.R;
import org.zennodor.android.holder.CarHolder;
import org.zennodor.android.holder.CarTypeHolder;
import org.zennodor.http.answer.socketproxy.SelectCarTypesAnswer;
import org.zennodor.http.request.SelectCarTypesRequest;

public class CarTypesAdapter extends RecyclerView.Adapter<CarTypesAdapter.ViewHolder> {
  /**
   * Row order is fixed at construction and positions index this list, so main types take the first
   * positions.
   */
  private final List<CarTypeHolder> list = new ArrayList<>();
  private CarHolder car;

  public CarHolder getCar() {
    return this.car;
  }

  public CarTypesAdapter(CarHolder car) {
    this.car = car;
    this.list.addAll(car.getCarTypesMain());
    this.list.addAll(car.getCarTypes());
  }

  public List<CarTypeHolder> getList() {
    return this.list;
  }

  @Override
  public int getItemCount() {
    return this.list.size();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    View view = LayoutInflater.from(context).inflate(R.layout.list_item_car_type, null);

    return new ViewHolder(view);
  }


  @Override
  public void onBindViewHolder(@NonNull CarTypesAdapter.ViewHolder holder, int position) {
    holder.bind(this.list.get(position), this.car);
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private CheckBox checkBox;

    public ViewHolder(View view) {
      super(view);
      this.context = view.getContext();

      this.checkBox = view.findViewById(R.id.checkBox);
    }

    void bind(CarTypeHolder carType, CarHolder car) {
      this.checkBox.setText(carType.getTitle());
      // A type is disabled when its id also appears in the car's main list, so a main type cannot
      // be unchecked here.
      this.checkBox.setEnabled(!this.isMain(car.getCarTypesMain(), carType.getId()));
      // drop the listener of a recycled row so setting the state does not fire it
      this.checkBox.setOnCheckedChangeListener(null);
      // Checked when every bit of the type id is set in the mask: for mask 0b0110 and id 0b0100,
      // 0b0110 & 0b0100 = 0b0100, so the box is checked.
      this.checkBox.setChecked((car.getCarTypesActiveIds() & carType.getId()) == carType.getId());
      // Set only after setChecked, so only user toggles send a request; the lambda captures this
      // row's car and type, replacing whatever a recycled row held.
      this.checkBox.setOnCheckedChangeListener((compoundButton, checked) -> this.sendRequest(car, carType, checked));
    }

    private boolean isMain(List<CarTypeHolder> list, int id) {
      return list.stream().anyMatch(carTypeHolder -> carTypeHolder.getId() == id);
    }

    private void sendRequest(CarHolder car, CarTypeHolder carType, boolean value) {
      // The mask is changed before the request is built, so the request carries the new value.
      this.setCarTypes(car, carType, value);
      // The request sends the car id with the full mask, not just the toggled type; the answer's
      // callback sets the bit back to !value.
      HttpHelper.getInstance().call(
              this.context,
              new SelectCarTypesRequest(this.context, car.getId(), car.getCarTypesActiveIds()),
              new SelectCarTypesAnswer(this.context, () -> CarTypesAdapter.ViewHolder.this.setCarTypes(car, carType, !value))
      );
    }

    // car type ids are bit flags: set or clear the flag of the given type
    private void setCarTypes(CarHolder car, CarTypeHolder carType, boolean value) {
      int carTypesActiveIds = car.getCarTypesActiveIds();

      if (value) {
        car.setCarTypesActiveIds(carTypesActiveIds | carType.getId());
      } else {
        // OR first makes sure the bit is set, then XOR clears it: mask 0b0110 with id 0b0100 gives
        // 0b0110 ^ 0b0100 = 0b0010, while id 0b0001 gives 0b0111 ^ 0b0001 = 0b0110, unchanged.
        car.setCarTypesActiveIds((carTypesActiveIds | carType.getId()) ^ carType.getId());
      }
    }
  }

}
