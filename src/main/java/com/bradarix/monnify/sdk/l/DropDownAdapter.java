/*
 * Spinner adapter whose row 0 is a hint that cannot be chosen and is drawn in a hint color, while
 * later rows are black. Rows show each item's toString(), and the closed spinner reuses the
 * drop-down row with its left padding removed.
 */
package com.bradarix.monnify.sdk.l;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bradarix.monnify.sdk.Attrs;
import com.bradarix.monnify.sdk.Layouts;

import java.util.List;

public class DropDownAdapter<T> extends ArrayAdapter<T> {

    private List<T> items;

    public DropDownAdapter(final Context context, final int resource, List<T> items) {
        super(context, resource, items);
        this.items = items;
    }

    /**
     * Mutates the list given to the constructor, which also backs the adapter: position 0 becomes
     * the header and argument item i sits at i + 1, so two items give three rows.
     */
    public void resetWithHeader(List<T> items, T header) {
        this.items.clear();
        this.items.add(header);
        this.items.addAll(items);
    }

    @Override
    public boolean isEnabled(int position) {
        // A disabled position cannot be picked from the drop-down, which keeps the hint
        // unselectable.
        if (position == 0) {
            return false;
        } else {
            return super.isEnabled(position);
        }
    }

    @Override
    public View getDropDownView(final int position, View convertView,
                                ViewGroup parent
    ) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(Layouts.monnify_drop_down_item_view, parent, false);

        final TextView textView = (TextView) itemView;

        if (position == 0) {
            //it is the hint
            textView.setTextColor(
                    ContextCompat.getColor(getContext(), Attrs.monnifyInputHintColor)
            );
        } else {
            textView.setTextColor(
                    ContextCompat.getColor(getContext(), Attrs.monnifyBlack)
            );
        }

        textView.setText(items.get(position).toString());
        return itemView;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent
    ) {
        final View itemView = getDropDownView(position, convertView, parent);
        // Zeroing only the left padding aligns the selected text with the spinner's edge; other
        // padding stays as inflated.
        itemView.setPadding(0, itemView.getPaddingTop(),
                itemView.getPaddingRight(), itemView.getPaddingBottom()
        );
        return itemView;
    }

    @Override
    public T getItem(final int position) {
        return items.get(position);
    }
}
