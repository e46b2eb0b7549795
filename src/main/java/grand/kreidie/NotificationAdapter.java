/*
 * Binds NotificationItem objects to the rows of a list, one notification_item view per row.
 * getView inflates a row only when no recycled view is given. It caches the row's four child views
 * in a ViewHolder stored as the row's tag, then fills the title, shortened details, time and
 * picture from the item at that position.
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

@SuppressLint("InflateParams")
public class NotificationAdapter extends BaseAdapter {

    /**
     * Held by reference, so items the caller adds to its list are seen here once the list view
     * refreshes.
     */
    private ArrayList<NotificationItem> items;
    private LayoutInflater inflater;
    Context context;

    public NotificationAdapter(Context context, ArrayList<NotificationItem> items) {
        this.items = items;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_item, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.detailsView = (TextView) convertView.findViewById(R.id.details);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.titleView.setText(items.get(position).getTitle());
        // Details are cut to their first 15 characters. A 40-character text shows characters 0 to
        // 14; a 10-character text is shown whole.
        holder.detailsView.setText(items.get(position).getDetails().substring(0, Math.min(items.get(position).getDetails().length(), 15)) + "");
        holder.timeView.setText(items.get(position).getCreated());

        // A null or empty image name falls back to the launcher icon. Setting that icon also
        // replaces a picture left over in a recycled row.
        if (items.get(position).getImage() != null
                && !items.get(position).getImage().equals("")) {
            AppHelper appHelper = new AppHelper();
            appHelper.loadImage(context, holder.imageView, "notifications" + "/" + items
                    .get(position)
                    .getImage());
        } else {
            holder.imageView.setImageResource(R.mipmap.ic_launcher);
        }


        return convertView;
    }

    public class ViewHolder {
        TextView titleView;
        TextView detailsView;
        TextView timeView;
        ImageView imageView;
    }
}
