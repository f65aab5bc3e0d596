/*
 * RecyclerView adapter that shows FeedItem entries, one inflated row each. Each row has a title,
 * an image loaded by Glide, a reformatted publication date and a comma-joined category list.
 * Tapping a row looks up its item by the row's current adapter position and opens the item's link,
 * or its guid when there is no link, in a web dialog along with its description.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obdera.oruxmapsIGN.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewsAdapter extends RecyclerView.Adapter {
    /**
     * The list is raw; its elements are cast to FeedItem on use, and a null list counts as empty
     * in getItemCount.
     */
    public final List items;
    public final Activity activity;

    public NewsAdapter(List items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    public List getItems() {
        return items;
    }

    public final void openItem(RowViewHolder holder, View view) {
        // The position is read when the row is clicked rather than captured at bind time, so the
        // item matches the row's current place after the list changes.
        Object item = this.items.get(holder.getBindingAdapterPosition());
        FeedItem feedItem = (FeedItem)item;
        String url = feedItem.getLink();
        if (url == null) {
            url = feedItem.getGuid();
        }
        WebViewDialogs.showWebDialog(activity, url, null, feedItem.getDescription(), true);
    }

    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    public void bindItem(RowViewHolder holder, int position) {
        Object item = this.items.get(position);
        FeedItem feedItem = (FeedItem)item;
        String dateStr = feedItem.getPubDate();

        try {
            // Dates must match this English pattern (weekday, day, month abbreviation, year, time,
            // zone offset). On a parse failure the stack trace is printed and the raw string is
            // shown as the date.
            SimpleDateFormat inputFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            dateStr = feedItem.getPubDate();
            if (dateStr != null) {
                Date date = inputFormat.parse(dateStr);
                if (date != null) {
                    // A successful parse is shown as a two-digit day, the full month name and the
                    // year, in the device locale.
                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                    dateStr = outputFormat.format(date);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.title.setText(feedItem.getTitle());
        Glide.with(this.activity).load(feedItem.getImageUrl()).placeholder(R.drawable.placeholder).into(holder.image);
        holder.pubDate.setText(dateStr);
        StringBuilder categoriesBuilder = new StringBuilder();

        // Separators go only between entries, so ["a", "b"] gives "a, b" and an empty list leaves
        // the text blank.
        for(int i = 0; i < feedItem.getCategories().size(); ++i) {
            if (i == feedItem.getCategories().size() - 1) {
                categoriesBuilder.append((String)feedItem.getCategories().get(i));
            } else {
                categoriesBuilder.append((String)feedItem.getCategories().get(i)).append(", ");
            }
        }

        holder.categories.setText(categoriesBuilder.toString());
        // The listener is set on every bind, replacing the one left from the row's previous item.
        holder.itemView.setOnClickListener((v) -> {
            this.openItem(holder, v);
        });
    }

    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row, parent, false);
        return new RowViewHolder(itemView);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindItem((RowViewHolder)holder, position);
    }

    public static class RowViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView pubDate;
        public ImageView image;
        public TextView categories;

        public RowViewHolder(View itemView) {
            super(itemView);
            // The four views are looked up once per holder, so binding only sets their content.
            this.title = (TextView)itemView.findViewById(com.mapbox.maps.R.id.title);
            this.pubDate = (TextView)itemView.findViewById(R.id.pubDate);
            this.image = (ImageView)itemView.findViewById(com.mapbox.maps.R.id.image);
            this.categories = (TextView)itemView.findViewById(R.id.categories);
        }
    }
}
