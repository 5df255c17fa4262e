/*
 * Inflates view_addresses into itself and keeps the three child views it writes to. Both
 * constructors run init, so a view built in code and one built from layout XML behave alike.
 * Callers set each address separately and show or hide the destination row with
 * setAddressToVisibility.
 */
package org.zennodor.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import org.zennodor.R;
import org.zennodor.android.holder.AddressHolder;

/**
 * The pick-up address and, below it, the destination of an order.
 */
public class AddressesView extends LinearLayout {
    private TextView textAddressFrom;
    private TextView textAddressTo;
    private View layoutAddressTo;

    public AddressesView(Context context) {
        super(context);
        init(context);
    }

    public AddressesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // The inflated layout must contain textAddressFrom, textAddressTo and layoutAddressTo; a
        // missing id leaves its field null and the setters then throw.
        LayoutInflater.from(context).inflate(R.layout.view_addresses, this, true);

        textAddressFrom = findViewById(R.id.textAddressFrom);
        textAddressTo = findViewById(R.id.textAddressTo);
        layoutAddressTo = findViewById(R.id.layoutAddressTo);
    }

    public void setAddressFrom(AddressHolder address) {
        textAddressFrom.setText(getText(address));
    }

    public void setAddressTo(AddressHolder address) {
        textAddressTo.setText(getText(address));
    }

    public void setAddressToVisibility(boolean visible) {
        layoutAddressTo.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Street and house, then the province when there is one.
     */
    private static String getText(AddressHolder address) {
        // Example: "Main St 5" with province "North" gives "Main St 5, North"; a null or empty
        // province gives the address alone. The address itself must not be null.
        if (TextUtils.isEmpty(address.getProvince())) {
            return address.getAddressFull();
        }

        return String.format("%s, %s", address.getAddressFull(), address.getProvince());
    }
}
