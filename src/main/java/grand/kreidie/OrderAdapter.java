/*
 * Binds Order objects to the order_item rows of a list. getView reuses a recycled row when one is
 * given, finds its four text views once and keeps them in a ViewHolder set as the row's tag. It
 * then writes the order number, date, total and status name, colouring the status text with the
 * order's status colour.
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

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class OrderAdapter extends BaseAdapter {

    private static ArrayList<Order> orders;
    private LayoutInflater inflater;
    Context context;

    public OrderAdapter(Context context, ArrayList<Order> orders) {
        this.orders = orders;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.order_item, null);

            holder = new ViewHolder();
            holder.orderNumberView = (TextView) convertView.findViewById(R.id.orderNumber);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.totalView = (TextView) convertView.findViewById(R.id.total);
            holder.orderCaseView = (TextView) convertView.findViewById(R.id.orderCase);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Prepending an empty string turns the int id into text. TextView.setText given a plain
        // int would read it as a string resource id.
        holder.orderNumberView.setText("" + orders.get(position).getId());
        holder.dateView.setText(orders.get(position).getDate());
        holder.totalView.setText(orders.get(position).getTotal());
        // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and a few colour names, and
        // throws IllegalArgumentException for anything else. status_color must therefore arrive in
        // one of those forms.
        holder.orderCaseView.setTextColor(Color.parseColor(orders.get(position).getStatusColor()));
        holder.orderCaseView.setText(orders.get(position).getStatusName());

        return convertView;
    }

    public class ViewHolder {
        TextView orderNumberView;
        TextView dateView;
        TextView totalView;
        TextView orderCaseView;
    }
}
