/*
 * Binds ItemModel objects to random_item rows that show a name and a rounded picture. getView
 * reuses a recycled row when one is given, keeping the title and image views in a ViewHolder tag.
 * It then writes the item's name and either loads its image from the folder given to the
 * constructor or clears the image view.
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

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PostAdapter extends BaseAdapter {

    private ArrayList<ItemModel> posts;
    private LayoutInflater inflater;
    Context context;
    /**
     * The constructor always replaces this default with its folder argument. No separator is added
     * between folder and file name, so a folder without a trailing slash joins straight onto the
     * file name.
     */
    String folder = "posts" + "/";

    public PostAdapter(Context context, ArrayList<ItemModel> posts, String folder) {
        this.posts = posts;
        this.folder = folder;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.random_item, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            holder.titleView.setText(posts.get(position).getName());
            // An empty image name skips loading entirely; otherwise the folder plus file name goes
            // to AppHelper.loadRoundedImage.
            if (!posts.get(position).getImage().equals("")) {
                AppHelper.loadRoundedImage(context, holder.imageView, folder +
                        posts.get(position).getImage(), 8);
            } else {   // a reused row: not the earlier item's picture
                // Cancelling this view's pending Universal Image Loader task stops a picture
                // requested for the row's earlier item from arriving after the view is cleared.
                ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
                holder.imageView.setImageDrawable(null);
            }
        } catch (Exception e) {

        }


        return convertView;
    }

    public class ViewHolder {
        TextView titleView;
        ImageView imageView;
    }
}
