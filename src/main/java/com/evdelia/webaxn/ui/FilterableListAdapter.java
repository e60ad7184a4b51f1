/*
 * Backs an Android list with ListEntry rows and lets a Filter narrow them by a case-insensitive
 * substring match on each label. The adapter reads from items, which setItems or a finished filter
 * run replaces before notifying observers, while filtering draws from allItems. Each row's text
 * takes its color, size and typeface from the template of the WidgetModel given to the
 * constructor.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.widgeconsumer.R;

import java.util.ArrayList;

import unnamed.WidgetModel;

public class FilterableListAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private ArrayList<ListEntry> items;
    /**
     * Null until the first filter run. From then on it is the source for every filter, so a list
     * passed to setItems later is not seen by filtering.
     */
    private ArrayList<ListEntry> allItems;
    private WidgetModel itemSource;

    public FilterableListAdapter(Context context, WidgetModel itemSource, ArrayList<ListEntry> items) {
        this.context = context;
        this.items = items;
        this.itemSource = itemSource;
    }

    public ArrayList<ListEntry> getItems() {
        return items;
    }

    public void setItems(ArrayList<ListEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {
            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence prefix, FilterResults results) {
                // Runs on the UI thread after performFiltering. The adapter then shows the
                // filtered list, or allItems itself for an empty query.
                items = (ArrayList<ListEntry>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence query) {
                FilterResults results = new FilterResults();

                ArrayList<ListEntry> matches = new ArrayList<ListEntry>();

                if (allItems == null) {
                    allItems = new ArrayList<ListEntry>(items); // saves the original data in allItems
                }

                if (query == null || query.length() == 0) {
                    results.count = allItems.size();
                    results.values = allItems;
                } else {
                    // Both query and label are lowercased, so the query "Ab" matches the label
                    // "Table".
                    query = query.toString().toLowerCase();

                    for (int i = 0; i < allItems.size(); i++) {
                        ListEntry item = allItems.get(i);
                        if (item.label.toLowerCase().contains(query.toString())) {
                            matches.add(item);
                        }
                    }// end of for loop

                    results.count = matches.size();
                    results.values = matches;

                }// end of if else condition

                return results;
            }// end of performFiltering(CharSequence query)
        };

        return filter;

    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the current list, so the same entry gets a different id after
        // filtering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListEntry entry = items.get(position);

        // A recycled row is reused as is; only its text and style are reset below.
        LinearLayout row = (LinearLayout) convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = (LinearLayout) inflater.inflate(R.layout.list_item, null);
        }

        TextView nameTextView = (TextView) row.findViewById(R.id.product_name);
        nameTextView.setText(entry.label);

        nameTextView.setTextColor(BaseElement.fixAlpha(itemSource.template.getColor()));

        nameTextView.setTextSize(itemSource.template.getFontSize());

        nameTextView.setTypeface(itemSource.template.getTypeface(), BaseElement.toStyleCode(itemSource.template.getFontWeight()));

        return row;

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // The base adapter throws on a null observer, so such calls are ignored here.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
