/*
 * Supplies the rows of the partner grid, each showing a partner's name and logo, with the launcher
 * icon when the logo name is empty. Rows use the view-holder pattern, so inflating and view
 * lookups happen only for new rows, while every row, new or recycled, is rebound to its position.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class PartnerQuoteAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Static, so every instance reads the list given to the most recent constructor call; the list
     * is kept by reference, not copied.
     */
    private static ArrayList<PartnerQuote> partners;
    Context context;

    public PartnerQuoteAdapter(Context context, ArrayList<PartnerQuote> partners) {
        PartnerQuoteAdapter.partners = partners;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return partners.size();
    }

    @Override
    public Object getItem(int position) {
        return partners.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the partner.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PartnerViewHolder holder;
        View rowView = convertView;

        // A null convertView means a new row: inflate it, look its views up once and cache them in
        // the tag for later reuse.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.said_about_item, null);
            holder = new PartnerViewHolder();

            holder.nameView = (TextView) rowView.findViewById(R.id.name);
            holder.imageView = (SelectableRoundedImageView) rowView.findViewById(R.id.image);
            // AppHelper.primaryColor must be a string Color.parseColor accepts, or this throws
            // IllegalArgumentException.
            holder.imageView.setBorderColor(Color.parseColor(AppHelper.primaryColor));

            rowView.setTag(holder);
        } else {
            holder = (PartnerViewHolder) rowView.getTag();
        }

        // Rebinding on every call is required because a recycled row still shows the previous
        // partner it was bound to.
        holder.nameView.setText(partners.get(position).getName());

        // An empty logo name shows the launcher icon; otherwise the path under partners/ is
        // loaded, e.g. logo a.png loads partners/a.png.
        if (partners.get(position).getLogo().equals("")) {
            holder.imageView.setImageResource(R.mipmap.ic_launcher);
        } else {
            AppHelper appHelper = new AppHelper();
            appHelper.loadImage(context, holder.imageView, "partners/" + partners.get(position).getLogo());
        }

        return rowView;
    }

    public class PartnerViewHolder {
        TextView nameView;
        SelectableRoundedImageView imageView;
    }
}
