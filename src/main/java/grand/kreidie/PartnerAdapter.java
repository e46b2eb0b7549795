/*
 * Binds Partner objects to the partner_item cells of a grid. getView reuses a recycled cell when
 * one is given, keeping its title, logo and shadow views in a ViewHolder tag. It sets those three
 * views visible or invisible from the partner's hidden flag, writes the name and loads the logo
 * from the partners folder.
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
public class PartnerAdapter extends BaseAdapter {

    private static ArrayList<Partner> partners;
    private LayoutInflater inflater;
    Context context;

    public PartnerAdapter(Context context, ArrayList<Partner> partners) {
        this.partners = partners;
        this.inflater = LayoutInflater.from(context);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.partner_item, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.shadowView = (ImageView) convertView.findViewById(R.id.shadow);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Both branches set all three views because cells are recycled: a cell that once showed a
        // hidden placeholder has to be made visible again. INVISIBLE, unlike GONE, keeps the
        // views' space, so a placeholder still fills its grid slot.
        if (partners.get(position).isHidden()) {
            holder.titleView.setVisibility(View.INVISIBLE);
            holder.shadowView.setVisibility(View.INVISIBLE);
            holder.imageView.setVisibility(View.INVISIBLE);
        } else {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.shadowView.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.VISIBLE);
        }
        holder.titleView.setText(partners.get(position).getName());

        // The logo is requested for every partner, hidden ones included. A hidden cell's image
        // view stays invisible whatever loads into it.
        AppHelper appHelper = new AppHelper();
        appHelper.loadImage(context, holder.imageView, "partners/" +
                partners.get(position).getLogo());

        return convertView;
    }

    public class ViewHolder {
        TextView titleView;
        ImageView imageView;
        ImageView shadowView;
    }
}
