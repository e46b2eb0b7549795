/*
 * Binds a list of Place records to rows for a list, grid or gallery view, choosing the row layout
 * from styleType and reusing inflated rows through a ViewHolder kept in the view tag. Each Place
 * carries product data in generically named fields filled by ItemsFragment: longitude is the price
 * after discount, latitude the original price, stars the sold flag, sortOrder the post/item type,
 * phone the image name and isOpen the liked state. Featured entries hold a banner in their handler
 * and, outside grid style, show a tappable banner image. Row buttons update likes and the basket
 * through AppHelper and the main page's item counter.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cn.pedant.SweetAlert.SweetAlertDialog;
import grand.kreidie.like.LikeButton;

import java.text.DecimalFormat;
import java.util.ArrayList;

@SuppressLint("InflateParams")
public class ItemAdapter extends BaseAdapter {
    /**
     * Folder put before each image name when loading remote row images; the constructor replaces
     * this default and gallery style switches it to posts/.
     */
    private String imagePathPrefix = "posts_mid/";
    Context context;
    private ArrayList<Place> items;
    private LayoutInflater inflater;
    Boolean haveBasket = true;
    Boolean compact = true;
    int lastPosition = 0;
    float padding = 0, margin = 0;
    /**
     * 1 selects the grid row layout, 2 the gallery layout and any other value the list layout; it
     * also decides whether rows have a banner view.
     */
    int styleType = 1;
    String selectedId = "";
    DisplayImageOptions imageOptions;

    /**
     * The items list is kept by reference, so entries the fragment adds to that same list are seen
     * here.
     */
    public ItemAdapter(Context context, int _styleType, Boolean _haveBasket, Boolean _compact, ArrayList<Place> items, String _imagePathPrefix) {
        styleType = _styleType;
        this.items = items;
        imagePathPrefix = _imagePathPrefix;
        haveBasket = _haveBasket;
        compact = _compact;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // All rows share one option set that caches images in memory and on disk, so a row
        // scrolled back into view can get its image from cache.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(0)
                .showImageOnFail(0)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .threadPriority(3).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO)
                .build();

    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows instead of failing.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id only identifies a row until the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Only new rows inflate a layout and look up views; recycled rows come back with their
        // holder from the tag. Because a recycled row keeps whatever the previous item set, every
        // per-row setting below covers both branches, for example VISIBLE and GONE.
        if (convertView == null) {

            int layId = R.layout.list_style_item;
            if (styleType == 1)
                layId = R.layout.grid_style_item;
            else if (styleType == 2)
                layId = R.layout.gallary_style_item;
            convertView = inflater.inflate(layId, null);

            holder = new ViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.kindIcon = (ImageView) convertView.findViewById(R.id.kind);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            // Grid rows skip the banner lookup, so holder.banner stays null in style 1 and each
            // banner access below is guarded by styleType != 1.
            if (styleType != 1) {
                holder.banner = (ImageView) convertView.findViewById(R.id.banner);
            }
            holder.priceAfter = (TextView) convertView.findViewById(R.id.priceAfter);

            // Gallery rows print the discounted price in white; the others use the app's primary
            // color parsed from a hex string.
            if (styleType != 2)
                holder.priceAfter.setTextColor(Color.parseColor(AppHelper.primaryColor));
            else
                holder.priceAfter.setTextColor(Color.parseColor("#ffffff"));

            holder.priceBefore = (TextView) convertView.findViewById(R.id.priceBefore);
            holder.priceBefore = (TextView) convertView.findViewById(R.id.priceBefore);
            holder.details = (TextView) convertView.findViewById(R.id.details);

            holder.currencyBefore = (TextView) convertView.findViewById(R.id.curBefore);
            holder.currencyAfter = (TextView) convertView.findViewById(R.id.curAfter);
            // Currency labels are set once per inflated row, since the currency does not vary
            // between items.
            holder.currencyBefore.setText(AppHelper.currency);
            holder.currencyAfter.setText(AppHelper.currency);


            holder.likeButton = (LikeButton) convertView.findViewById(R.id.like);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.addToBasket = (ImageView) convertView.findViewById(R.id.addToBasket);

            //strike the text
            holder.priceBefore.setPaintFlags(holder.priceBefore.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // Both the old price and its currency are struck through; the flag is ORed in to keep
            // the TextView's other paint flags.
            holder.currencyBefore.setPaintFlags(holder.currencyBefore.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            holder.priceLayout = (RelativeLayout) convertView.findViewById(R.id.priceLayout);
            holder.soldBadge = (ImageView) convertView.findViewById(R.id.sold);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //featured banner
        if (items.get(position).isFeatured() && styleType != 1) {
            holder.banner.setVisibility(View.VISIBLE);
            new AppHelper().loadImageWithOptions(context, holder.banner, AppHelper.baseUrl + "admin/img/" + items.get(position).getHandler().getImage(), imageOptions);

            holder.banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty details string means the banner links inside the app: a MenuEntry
                    // is built from the banner's quantity, price and category id fields and opened
                    // as a menu page. Otherwise details is opened as a URL with ACTION_VIEW, and
                    // any failure, such as no app able to handle it, is ignored.
                    if (items.get(position).getHandler().getDetails().equals("")) {
                        MenuEntry model = new MenuEntry();
                        model.setTypeId(items.get(position).getHandler().getQuantity());
                        model.setType(items.get(position).getHandler().getPrice());
                        model.setStyleType(items.get(position).getHandler().getCategoryId());
                        new AppHelper().openMenuPage(model, context);
                    }else{
                        try{
                            String url = items.get(position).getHandler().getDetails();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            context.startActivity(i);
                        }catch (Exception excp){
                        }
                    }

                }
            });

        } else if (styleType != 1) {
            holder.banner.setVisibility(View.GONE);
        }


        //hide if setting not true
        if (!AppHelper.getSetting(context, "fav_admin").equals("1")) {
            holder.likeButton.setVisibility(View.INVISIBLE);
        } else {
            holder.likeButton.setVisibility(View.VISIBLE);
        }

        // sortOrder holds the server's type: 0 is a post, which shows its date and hides prices
        // and the basket button; any other value is a product.
        if (items.get(position).getSortOrder() == 0) { //post

            holder.date.setVisibility(View.VISIBLE);
            holder.addToBasket.setVisibility(View.GONE);
            holder.priceLayout.setVisibility(View.GONE);
            holder.image.setImageResource(R.drawable.temp_post);

        } else { // item

            holder.date.setVisibility(View.GONE);
            holder.addToBasket.setVisibility(View.VISIBLE);
            holder.priceLayout.setVisibility(View.VISIBLE);
            holder.image.setImageResource(R.drawable.temp_item);

            // ItemsFragment copies the original price into the discounted one when no discount was
            // sent, so equal values mean no discount and the struck-through old price is hidden.
            // Example: price 50 with price_after_disc 0 gives 50 and 50 and hides it; 50 and 40
            // shows both.
            if (items.get(position).getLongitude() == items.get(position).getLatitude()) {
                holder.priceBefore.setVisibility(View.INVISIBLE);
                holder.currencyBefore.setVisibility(View.INVISIBLE);
            } else {
                holder.priceBefore.setVisibility(View.VISIBLE);
                holder.currencyBefore.setVisibility(View.VISIBLE);
            }

        }


        // stars holds the sold flag: 0 hides the badge, any other value shows it, with the Arabic
        // image when the default language is "ar".
        if (items.get(position).getStars() == 0)
            holder.soldBadge.setVisibility(View.GONE);
        else {

            if (!AppHelper.defaultLanguage.equals("ar"))
                holder.soldBadge.setImageResource(R.drawable.sold);
            else
                holder.soldBadge.setImageResource(R.drawable.sold_ar);
            holder.soldBadge.setVisibility(View.VISIBLE);
        }


        // Runs after the post/item branch, so the carts setting decides the basket button's
        // visibility for every row, posts included.
        if (AppHelper.getSetting(context, "carts").equals("0"))
            holder.addToBasket.setVisibility(View.INVISIBLE);
        else
            holder.addToBasket.setVisibility(View.VISIBLE);


        holder.title.setText(items.get(position).getName());
        holder.details.setText(items.get(position).getAddress());
        // The 0.# pattern drops a zero fraction and keeps at most one decimal, so 12.0 prints as
        // "12" and 7.5 as "7.5".
        holder.priceAfter.setText("" + new DecimalFormat("0.#").format(items.get(position).getLongitude()));
        holder.priceBefore.setText("" + new DecimalFormat("0.#").format(items.get(position).getLatitude()));

        final ViewHolder boundHolder = holder;
        // Both callbacks do the same thing: AppHelper toggles the like from the item's stored
        // state and returns the new state, which is written to the button and to the item, so the
        // item keeps the state across row recycling.
        holder.likeButton.setOnLikeListener(new grand.kreidie.like.OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                Boolean iLiked = new AppHelper().toggleLike(context, items.get(position).isOpen(), "" + items.get(position).getId());
                boundHolder.likeButton.setLiked(iLiked);
                items.get(position).setOpen(iLiked);
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                Boolean iLiked = new AppHelper().toggleLike(context, items.get(position).isOpen(), "" + items.get(position).getId());
                boundHolder.likeButton.setLiked(iLiked);
                items.get(position).setOpen(iLiked);

            }
        });

        // Featured entries and items with an image name load a remote image cropped to fill; the
        // rest show a centered placeholder for an item or a post.
        if (items.get(position).isFeatured() || !items.get(position).getPhone().equals("")) {

            // Assigns the field, not a local; styleType is fixed per adapter, so in gallery style
            // every later row also uses posts/.
            if (styleType == 2)
                imagePathPrefix = "posts/";
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            new AppHelper().loadImage(context, holder.image, imagePathPrefix + items.get(position).getPhone());

        } else {
            holder.image.setScaleType(ImageView.ScaleType.CENTER);
            if (items.get(position).getSortOrder() == 1)
                holder.image.setImageResource(R.drawable.temp_item);
            else  //post
                holder.image.setImageResource(R.drawable.temp_post);

        }

        // kind 3 shows the kind icon; other values hide it.
        if (items.get(position).getRating() == 3) {
            holder.kindIcon.setVisibility(View.VISIBLE);
        } else {
            holder.kindIcon.setVisibility(View.INVISIBLE);
        }


        // Restores the liked state from the item on each bind, since a recycled row still shows
        // the previous item's state.
        holder.likeButton.setLiked(items.get(position).isOpen());
        holder.date.setText(items.get(position).getDescription());

        holder.addToBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items whose sold flag is 1 cannot be added. Otherwise the id goes to the basket
                // through AppHelper, the main page's counter text is parsed, incremented and
                // written back, and a dialog offers to keep shopping or open the basket.
                if (items.get(position).getStars() != 1) {
                    new AppHelper().addToBasket(context, "" + items.get(position).getId());
                    // The counter view is looked up from the activity once and then kept in
                    // MainPage's static field; this cast needs the adapter's context to be an
                    // Activity.
                    if (MainPage.itemCountView == null)
                        MainPage.itemCountView = (TextView) ((Activity) context).findViewById(R.id.itemCount);
                    // Integer.parseInt throws if the counter text is not a plain integer.
                    int itemsCount = Integer.parseInt("" + MainPage.itemCountView.getText());
                    itemsCount++;
                    MainPage.itemCountView.setText("" + itemsCount);
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, 2);
                    sweetAlertDialog.setContentText(context.getResources().getString(R.string.item_sent_to_basket));
                    sweetAlertDialog.setTitleText(context.getResources().getString(R.string.added_to_basket));
                    sweetAlertDialog.setConfirmText(context.getResources().getString(R.string.go_basket));
                    sweetAlertDialog.setCancelText(context.getResources().getString(R.string.buy_again));
                    sweetAlertDialog
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                }
                            });
                    sweetAlertDialog
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                // Confirming replaces the frame container's content with the
                                // basket fragment and adds it to the back stack so Back returns
                                // here; the context must be a FragmentActivity.
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    ((android.support.v4.app.FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.frame_container, new BasketFragment())
                                            .addToBackStack(context.getResources().getString(R.string.basket) + ",30bs14")
                                            .commit();
                                    sDialog.cancel();

                                }
                            });
                    sweetAlertDialog.show();
                }

            }
        });

        return convertView;
    }

    /**
     * Caches a row's views after the single lookup at inflation; banner stays null in grid style.
     */
    public class ViewHolder {
        TextView title, date, details, priceBefore, priceAfter, currencyBefore, currencyAfter;
        ImageView image, kindIcon, addToBasket;
        ImageView banner;
        ImageView soldBadge;
        LikeButton likeButton;
        RelativeLayout priceLayout;
    }

}
