/*
 * List adapter that renders each PaymentMethod as a row with icon, title and subtitle. getView
 * reuses a recycled row when given one, otherwise inflates payment_method_view, fills it from the
 * enum's resource ids and hides the separator on the final row. Count and items come from the same
 * list handed to ArrayAdapter.
 */
package com.bradarix.monnify.sdk.m;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradarix.monnify.sdk.Ids;
import com.bradarix.monnify.sdk.Layouts;
import com.bradarix.monnify.sdk.data.model.PaymentMethod;

import java.util.List;

public final class PaymentMethodAdapter extends ArrayAdapter<PaymentMethod> {
    public PaymentMethodAdapter(
            final Context context,
            final List<? extends PaymentMethod> items
    ) {
        // The wildcard list is cast so it can back the ArrayAdapter; this class only reads it.
        super(context, Layouts.payment_method_view, (List<PaymentMethod>) items);
        this.items = (List<PaymentMethod>) items;
        this.inflater = LayoutInflater.from(context);
    }

    private final List<PaymentMethod> items;
    private final LayoutInflater inflater;

    @Override
    public PaymentMethod getItem(final int position) {
        return this.items.get(position);
    }

    @Override
    public int getCount() {
        // Read straight from the stored list, so the row count follows its size.
        return this.items.size();
    }

    @Override
    public View getView(
            final int position,
            final View convertView,
            final ViewGroup parent
    ) {
        View view = convertView;

        if (view == null) {
            view = this.inflater.inflate(Layouts.payment_method_view, parent, false);
        }

        // Each lookup is null-checked, so a layout lacking an id leaves that part unset instead of
        // failing.
        if (view != null) {
            ImageView iconImageView = view.findViewById(Ids.iconImageView);
            if (iconImageView != null)
                iconImageView.setImageResource(this.items.get(position).getIconResId());
        }

        if (view != null) {
            TextView textView = view.findViewById(Ids.paymentMethodsTitle);
            if (textView != null) {
                textView.setText(this.items.get(position).getTitle(this.getContext()));
            }
        }

        if (view != null) {
            TextView subtitle = view.findViewById(Ids.paymentMethodsSubtitle);
            if (subtitle != null) {
                subtitle.setText(this.items.get(position).getSubtitle(this.getContext()));
            }
        }

        // Hides the separator on the last row only.
        if (position == this.items.size() - 1 && view != null) {
            // With four methods only position 3 equals size() - 1 and loses its line.
            View lineView = view.findViewById(Ids.lineView);
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
        }

        if (view == null) {
            throw new NullPointerException();
        }

        return view;
    }
}
