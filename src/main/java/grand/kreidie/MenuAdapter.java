/*
 * Feeds an expandable side menu. groups holds the top-level MenuEntry rows, and children holds, at
 * the same index, a list of sub-entries for each group. Colours, the underline and the dividers
 * are styled from settings read through AppHelper.getSetting as hex strings without a leading #.
 * Icons load by URL through Universal Image Loader with memory and disk caching. Group rows reuse
 * their views through GroupViewHolder; child rows look up their views on every call and carry
 * their MenuEntry as the view tag.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class MenuAdapter extends BaseExpandableListAdapter {


    private final Context context;
    private LayoutInflater inflater;
    private LayoutInflater groupInflater;
    /**
     * Each element is read as an ArrayList of MenuEntry for the group at the same index. The
     * constructor replaces this field with the list it is given.
     */
    public ArrayList<Object> children = new ArrayList<>();
    public ArrayList<MenuEntry> groups;
    /**
     * Set by each getChildView call to the child list of the group being drawn.
     */
    public ArrayList<MenuEntry> currentChildren;

    private DisplayImageOptions imageOptions;

    public MenuAdapter(Context context, ArrayList<MenuEntry> groups, ArrayList<Object> coll) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        groupInflater = LayoutInflater.from(context);
        this.groups = groups;
        this.children = coll;
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(0)
                .showImageOnFail(0)
                .cacheInMemory(true).cacheOnDisk(true)
                .build();
        new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Casts the group's entry to a list. This throws if groupPosition is past the end of
        // children.
        ArrayList<Object> chList = (ArrayList<Object>) children.get(groupPosition);
        return chList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean arg2, View view, ViewGroup v) {
        // Only the row view is recycled here; its child views are looked up again below, unlike
        // group rows, which keep a holder.
        currentChildren = (ArrayList<MenuEntry>) children.get(groupPosition);
        if (view == null) {
            view = inflater.inflate(R.layout.menu_list_item, null);
        }
        final TextView title = (TextView) view.findViewById(R.id.title);
        final ImageView icon = (ImageView) view.findViewById(R.id.icon);
        final View underLine = view.findViewById(R.id.underLine);

        final RelativeLayout drawerLayout = (RelativeLayout) view.findViewById(R.id.drawerlayout);
        // The settings hold hex colours without the #, so one is added; for example, "ff0000"
        // becomes "#ff0000". A missing or malformed value makes parseColor throw.
        drawerLayout.setBackgroundColor(Color.parseColor("#" + AppHelper.getSetting(context, "menu_bgcolor")));
        title.setTextColor(Color.parseColor("#" + AppHelper.getSetting(context, "menu_text_color")));
        ImageLoader.getInstance().displayImage(AppHelper.baseUrl + "admin/files/menu/" + currentChildren.get(childPosition).getIcon(), icon, imageOptions);

        title.setText(currentChildren.get(childPosition).getTitle());
        title.setTextColor(Color.parseColor("#" + AppHelper.getSetting(context, "menu_text_color")));

        // Only the value "1" turns the underline on. INVISIBLE keeps the underline's space, so
        // rows keep the same height either way.
        if (AppHelper.getSetting(context, "menu_line_check").equals("1")) {
            underLine.setBackgroundColor(Color.parseColor("#" + AppHelper.getSetting(context, "menu_line_color")));
            underLine.setVisibility(View.VISIBLE);
        } else
            underLine.setVisibility(View.INVISIBLE);

        // The tag is this child's MenuEntry, so code that receives the row view can tell which
        // entry it shows.
        view.setTag(currentChildren.get(childPosition));
        return view;
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 instead of failing when a group has no child list or its entry is not a list.
        int size = 0;
        try {
            size = ((ArrayList<MenuEntry>) children.get(groupPosition)).size();
        } catch (Exception e) {
        }
        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        GroupViewHolder holder;
        // Settings-based styling is applied only when a row is first inflated, so recycled rows
        // keep the colours they were built with.
        if (view == null) {
            holder = new GroupViewHolder();
            view = groupInflater.inflate(R.layout.menu_expanded_item, null);
            holder.drawerLayout = (LinearLayout) view.findViewById(R.id.drawerlayout);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.arrow = (ImageView) view.findViewById(R.id.arrow);
            holder.underLine = view.findViewById(R.id.underLine);
            // Tinting the arrow is optional: a missing or bad arrow_color setting leaves the arrow
            // untinted.
            try {
                holder.arrow.setColorFilter(Color.parseColor("#" + AppHelper.getSetting(context, "arrow_color")));

            } catch (Exception e) {

            }
            holder.divider = view.findViewById(R.id.view);
            holder.divider2 = view.findViewById(R.id.view2);
            holder.drawerLayout.setBackgroundColor(Color.parseColor("#" + AppHelper.getSetting(context, "menu_bgcolor")));
            holder.title.setTextColor(Color.parseColor("#" + AppHelper.getSetting(context, "menu_text_color")));

            if (AppHelper.getSetting(context, "menu_line_check").equals("1")) {
                holder.underLine.setBackgroundColor(Color.parseColor("#" + AppHelper.getSetting(context, "menu_line_color")));
                holder.underLine.setVisibility(View.VISIBLE);
            } else
                holder.underLine.setVisibility(View.INVISIBLE);

            view.setTag(holder);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }
        try {

            // A lineBefore value of 1 shows both divider lines. Their colours come from the same
            // base setting, darkened through AppHelper.darkenColor with 4 and 1.
            if (groups.get(groupPosition).getLineBefore() == 1) {
                holder.divider.setVisibility(View.VISIBLE);
                holder.divider2.setVisibility(View.VISIBLE);
                holder.divider.setBackgroundColor(AppHelper.darkenColor(Color.parseColor("#" + AppHelper.getSetting(context, "menu_devided_line_color")), 4));
                holder.divider2.setBackgroundColor(AppHelper.darkenColor(Color.parseColor("#" + AppHelper.getSetting(context, "menu_devided_line_color")), 1));

            } else {
                holder.divider.setVisibility(View.GONE);
                holder.divider2.setVisibility(View.GONE);
            }
            // The arrow is shown only when the group has at least one child.
            ArrayList<MenuEntry> chList = (ArrayList<MenuEntry>) children.get(groupPosition);
            if (chList.size() <= 0) {
                holder.arrow.setVisibility(View.INVISIBLE);
            } else
                holder.arrow.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any failure in the block above, such as a missing child list or a bad divider
            // colour, hides the arrow, even for a group that has children.
            holder.arrow.setVisibility(View.INVISIBLE);
        }

        // An empty icon name shows the launcher icon instead of loading a URL.
        if (groups.get(groupPosition).getIcon().equals(""))
            holder.icon.setImageResource(R.mipmap.ic_launcher);
        else
            ImageLoader.getInstance().displayImage(AppHelper.baseUrl + "admin/files/menu/" + groups.get(groupPosition).getIcon(), holder.icon, imageOptions);

        holder.title.setText(groups.get(groupPosition).getTitle());


        return view;
    }

    public class GroupViewHolder {
        TextView title;
        ImageView icon;
        ImageView arrow;
        View divider, divider2;
        LinearLayout drawerLayout;
        View underLine;

    }

    @Override
    public boolean hasStableIds() {
        // Ids are not stable, which fits the 0 returned for every group and child id.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, so the list's child click listener runs for each of
        // them.
        return true;
    }

}
