/*
 * Adapts SliderItem objects to list rows or grid cells. The icon style passed in chooses the
 * layout when a view is inflated. Each view's title and image views are cached in a ViewHolder
 * tag, and every bind sets the title and then either loads the image from the "sliders/" path or
 * clears it.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The home screen icons: a row per icon (icon style 1) or a grid cell (styles 2-4).
 */
@SuppressLint("InflateParams")
public class SliderAdapter extends BaseAdapter {

    private ArrayList<SliderItem> items;
    private LayoutInflater inflater;
    Context context;
    /**
     * Any value other than 1 selects the grid layout; for example, style 3 inflates
     * slider_grid_item.
     */
    int iconStyle = 1;

    public SliderAdapter(Context context, int iconStyle, ArrayList<SliderItem> items) {
        this.items = items;
        this.iconStyle = iconStyle;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // Checked only when a new view is inflated, so changing iconStyle after views exist
            // leaves recycled views in the old layout.
            if (iconStyle == 1) {
                convertView = inflater.inflate(R.layout.slider_item, null);
            } else {
                convertView = inflater.inflate(R.layout.slider_grid_item, null);
            }
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.titleView.setText(items.get(position).getTitle());
        // getImagePath must not return null, since equals is called on it; an empty string means
        // the item has no image.
        if (!items.get(position).getImagePath().equals("")) {
            new AppHelper().loadImage(context, holder.imageView, "sliders/" + items.get(position).getImagePath());
        } else {
            holder.imageView.setImageDrawable(null); // a recycled row keeps no picture of the item it showed before
        }

        return convertView;
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder {
        TextView titleView;
        ImageView imageView;
    }
}
