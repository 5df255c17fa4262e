package org.zennodor.android.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import org.zennodor.R;
import org.zennodor.android.StaticVariables;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An order attribute: one bit of OrderHolder.getAttributes(), with its title in three languages.
 */
@AllArgsConstructor
@Getter
public class AttributeHolder {
    private int type;
    private String titleLT;
    private String titleEN;
    private String titleRU;

    /**
     * Title in the given language (lt, ru; any other gives English).
     */
    public String getTitle(String language) {
        switch (language) {
            case "lt":
                return titleLT;
            case "ru":
                return titleRU;
            default:
                return titleEN;
        }
    }

    /**
     * A small label with the attribute's title in the driver's language, or null for an unknown bit.
     */
    public static View getAttributeView(Context context, int attribute) {
        AttributeHolder holder = StaticVariables.getAttributes().get(attribute);
        if (holder == null) {
            return null;
        }
        TextView view = new TextView(context);
        TextViewCompat.setTextAppearance(view, android.R.style.TextAppearance_Small);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.attribute_padding);
        view.setPadding(padding, padding, padding, padding);
        view.setText(holder.getTitle(StaticVariables.getDriver().getLanguage()));
        return view;
    }
}
