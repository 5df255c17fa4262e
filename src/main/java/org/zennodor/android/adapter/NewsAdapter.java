/*
 * Binds NewsHolder items to list_item_news rows: title, text, a date and time line, and an unread
 * style. A full bind fills every view. A bind with any payload only reapplies the unread style
 * through setNew, which lets the caller update one row without refilling its texts.
 */
package org.zennodor.android.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilevel.androidtools.holder.DateTimeHolder;

import java.util.List;

import org.zennodor.R;
import org.zennodor.android.holder.NewsHolder;

/**
 * Shows news items; unread ones are bold and marked. The caller's list is used directly, not
 * copied.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {
    /**
     * Shared with the caller. A change made through getList must be followed by the matching
     * notify call on this adapter.
     */
    private List<NewsHolder> list;

    public NewsAdapter(List<NewsHolder> list) {
        this.list = list;
    }

    public List<NewsHolder> getList() {
        return this.list;
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(this.list.get(position));
    }

    /**
     * A change with a payload (the item marked read) only restyles the row.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full rebind, as RecyclerView sends for notifyItemChanged
        // without a payload.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            holder.setNew(this.list.get(position).isNew());
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textNewsTitle, textNewsText, textDate;
        private View viewNew;

        public ViewHolder(View view) {
            super(view);
            this.textNewsTitle = view.findViewById(R.id.textNewsTitle);
            this.textNewsText = view.findViewById(R.id.textNewsText);
            this.textDate = view.findViewById(R.id.textDate);
            this.viewNew = view.findViewById(R.id.viewNew);
        }

        void bind(NewsHolder news) {
            DateTimeHolder date = new DateTimeHolder(news.getDate());

            this.textNewsTitle.setText(news.getTitle());
            this.textNewsText.setText(news.getText());
            // Date and time are joined by one space, so date text "A" and time text "B" give "A
            // B".
            this.textDate.setText(String.format("%s %s", date.getDateString(), date.getTimeString()));
            setNew(news.isNew());
        }

        void setNew(boolean isNew) {
            this.textNewsTitle.setTypeface(null, isNew ? Typeface.BOLD : Typeface.NORMAL);
            // INVISIBLE rather than GONE keeps the marker's space, so read and unread rows stay
            // aligned.
            this.viewNew.setVisibility(isNew ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
