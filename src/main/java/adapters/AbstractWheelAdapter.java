package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Supplies the rows of a WheelView: each row is inflated from an item layout and shows
 * getItemText(index) in its text view.
 */
public abstract class AbstractWheelAdapter {
    private final LayoutInflater inflater;
    private final int itemResourceId;
    /** Id of the text view inside the item layout; 0 means the item layout is the text view. */
    private int itemTextResourceId;

    protected AbstractWheelAdapter(Context context, int itemResource, int itemTextResource) {
        this.inflater = LayoutInflater.from(context);
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * Returns the row view for index, reusing convertView when given, or null for an index out of
     * range.
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
        TextView text = itemTextResourceId == 0 ? (TextView) view : view.findViewById(itemTextResourceId);
        text.setText(getItemText(index));
        return view;
    }
}
