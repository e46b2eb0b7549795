package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists each branch's title and address, with row backgrounds alternating by position.
 */
@SuppressLint("InflateParams")
public class BranchAdapter extends BaseAdapter {
    Context context;
    private LayoutInflater inflater;
    private ArrayList<Branch> branches;

    public BranchAdapter(Context context, ArrayList<Branch> branches) {
        this.branches = branches;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        // The list is kept by reference and must not be null. Later changes to it show after
        // notifyDataSetChanged.
        return branches.size();
    }

    @Override
    public Object getItem(int index) {
        return branches.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is the position in the list, not the Branch id.
        return index;
    }


    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary
        // calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no
        // need
        // to re-inflate it. We only inflate a new View when the view supplied
        // by ListView is null.
        if (convertView == null) {
            // The row is inflated without a parent, so layout params on the row's root are not
            // taken from the list. The InflateParams lint warning is suppressed for this.
            convertView = inflater.inflate(R.layout.branch_item,
                    null);

            // Creates a ViewHolder and store references to the child
            // views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.addressView = (TextView) convertView.findViewById(R.id.address);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.branchId);
            // The tag carries the holder, so a recycled row can skip findViewById.
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.

        holder.nameView.setText(branches.get(index).title);
        holder.addressView.setText(branches.get(index).address);

        // Even rows are white and odd rows light grey. Both cases set a colour because a recycled
        // row keeps the background it had before.
        if (index % 2 == 0)
            holder.container.setBackgroundColor(Color
                    .parseColor("#FFFFFF"));

        else
            holder.container.setBackgroundColor(Color
                    .parseColor("#F4F4F4"));

        return convertView;
    }

    public class ViewHolder {
        TextView nameView;
        TextView addressView;
        RelativeLayout container;
    }

}
