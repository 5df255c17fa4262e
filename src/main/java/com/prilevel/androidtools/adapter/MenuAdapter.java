/*
 * Binds a list of MenuItemHolder entries to rows inflated from the menu_item layout, and reuses
 * each row's looked-up views through a ViewHolder kept in the row's tag. getView fills the icon,
 * the title and an optional count badge, and setCount picks the badge's text size by the number of
 * digits. The adapter keeps the list reference it was given, so count, item and id always reflect
 * that list as it is at call time.
 */
package com.prilevel.androidtools.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilevel.androidtools.R;
import com.prilevel.androidtools.holder.MenuItemHolder;

import java.util.List;

public class MenuAdapter extends MainMenuAdapter {

    private static class ViewHolder {
        private ImageView imageView;
        private TextView textView;
        private TextView textNew;
    }

    private Context context;
    private List<MenuItemHolder> list;

    public MenuAdapter(Context context, List<MenuItemHolder> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A position past the end of the list gives a null item instead of an exception, and the
        // row is then returned unfilled.
        MenuItemHolder item = position < list.size() ? list.get(position) : null;

        if(convertView == null) {
            // Views are looked up once per inflated row; recycled rows skip this and read the
            // holder back from the tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_item, null);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.imageView1);
            holder.textView = convertView.findViewById(R.id.textView1);
            holder.textNew = convertView.findViewById(R.id.textNew);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        if(item == null) {
            // The row is returned without being filled, so a recycled row still shows the content
            // of the item it held before.
            return convertView;
        }

        // With no drawable, the image view is left untouched and a recycled row keeps its previous
        // icon.
        if(item.getDrawable() != null) {
            holder.imageView.setImageDrawable(item.getDrawable());
        }

        // The badge view may be missing from the layout, so it is only updated when found.
        if(holder.textNew != null) {
            if(item.getCount() > 0) {
                setCount(holder.textNew, item.getCount());
                holder.textNew.setVisibility(View.VISIBLE);
            } else {
                holder.textNew.setVisibility(View.INVISIBLE);
            }
        }

        holder.textView.setText(item.getTitleId());

        return convertView;
    }

    //Set count on menu item
    private void setCount(TextView text, int count) {
        // The text size depends on the count: 7 uses the very big size, 42 the big size, and 150
        // the medium size with its text replaced by "99+".
        text.setText("" + count);
        if(count > 99) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.count_text_size_medium));
            text.setText("99+");
        } else if(count > 9) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.count_text_size_big));
        } else {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.count_text_size_very_big));
        }
    }

}
