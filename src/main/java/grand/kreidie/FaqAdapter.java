/*
 * Backs a list of questions and answers where a tap on a row shows or hides its answer. The
 * adapter keeps the caller's FaqItem list and reads each item's expanded flag whenever a row is
 * drawn. A tap flips that flag and calls notifyDataSetChanged, so the list redraws and getView
 * shows or hides the answer and both dividers. Rows are recycled through a ViewHolder stored as
 * the view's tag.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class FaqAdapter extends BaseAdapter {
    /**
     * Shared with the caller rather than copied, so changes to the list or to an item's expanded
     * flag appear at the next redraw.
     */
    private ArrayList<FaqItem> items;
    private LayoutInflater inflater;
    Context context;
    public FaqAdapter(Context context,ArrayList<FaqItem> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }
    public int getCount() {
        return items.size();
    }
    public Object getItem(int position) {
        return items.get(position);
    }
    public long getItemId(int position) {
        // The row id is just the position, so ids shift when items are inserted or removed.
        return position;
    }
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when the list offers no recycled view. Its child views are looked
        // up once and kept in the holder tag, so later binds skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.faq_item, null);
            holder = new ViewHolder();
            holder.question = (TextView) view.findViewById(R.id.question);
            holder.faqLayout = (LinearLayout) view.findViewById(R.id.faqLayout);
            holder.answer = (TextView) view.findViewById(R.id.answer);
            holder.divider = view.findViewById(R.id.view);
            holder.divider2 = view.findViewById(R.id.view2);
            view.setTag(holder);
        }else {
            holder = (ViewHolder)view.getTag();
        }
        // Visibility is set in both branches because a recycled row may still show the state of
        // the item it held before.
        if(items.get(position).isExpanded()){
            holder.divider.setVisibility(View.VISIBLE);
            holder.divider2.setVisibility(View.VISIBLE);
            holder.answer.setVisibility(View.VISIBLE);
        }
        else{
            holder.divider2.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            holder.answer.setVisibility(View.GONE);
        }

        holder.question.setText(items.get(position).getTitle());

        holder.answer.setText(items.get(position).getDetails());

        // Listeners are set again on every bind, so a recycled row toggles the item at its current
        // position, not the one it was first built for.
        holder.faqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, a collapsed item at position 2 becomes expanded, and the redraw
                // makes its answer and dividers visible.
                items.get(position).setExpanded(!items.get(position).isExpanded());
                notifyDataSetChanged();

            }
        });
        // The question text has its own listener, so a tap on it toggles the item just as a tap
        // elsewhere on the row does.
        holder.question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                items.get(position).setExpanded(!items.get(position).isExpanded());
                notifyDataSetChanged();

            }
        });


        return view;
    }
    public class ViewHolder {
        TextView question,answer;
        View divider,divider2;
        LinearLayout faqLayout;
    }
}
