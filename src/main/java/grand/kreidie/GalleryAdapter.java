/*
 * Adapts a list of Post objects to image rows. Each row inflates gallery_item and keeps its
 * ImageView in the row's tag, so a recycled row skips the lookup. Its picture is loaded from the
 * "posts/" path through AppHelper.loadImage.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * An item's gallery: one image per row.
 */
@SuppressLint("InflateParams")
public class GalleryAdapter extends BaseAdapter {

    /**
     * Holds the caller's list itself rather than a copy, so later changes to it appear after
     * notifyDataSetChanged.
     */
    private ArrayList<Post> posts;
    private LayoutInflater inflater;
    Context context;

    public GalleryAdapter(Context context, ArrayList<Post> posts) {
        this.posts = posts;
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
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView imageView;

        if (convertView == null) {
            // Inflated with no parent, so the layout root's parameters are not applied; the lint
            // suppression on the class covers this.
            convertView = inflater.inflate(R.layout.gallery_item, null);
            imageView = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(imageView);

        } else {
            imageView = (ImageView) convertView.getTag();
        }

        // Runs on every call, whether the row is recycled or not, so a reused row is pointed at
        // the new position's image.
        new AppHelper().loadImage(context, imageView, "posts/" + posts.get(position).getImage());

        return convertView;
    }
}
