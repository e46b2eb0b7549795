/*
 * Keeps app-wide state in static fields and offers helpers for remote image display, a settings
 * cache, and a basket plus like and love lists stored as comma-joined strings in the "userItems"
 * shared preferences. The basket is three index-aligned lists of ids, counts and comments.
 * addToBasket, decrementBasketItem, removeFromBasket and setBasketComment each read these lists,
 * rebuild them and commit them back, so an entry's position must match across all three.
 * getSetting fills the static cacheMap from preferences on first use. Other helpers open screens
 * through intents or fragment transactions on MainPage's container, save chat rows, convert digits
 * and queue downloads.
 */
package grand.kreidie;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class AppHelper {

    /**
     * Filled lazily by getSetting through loadSettings; null means the preferences have not been
     * read yet in this process.
     */
    public static HashMap<String,String> cacheMap = null;
    public static ArrayList<Banner> banners = null;
    public static String languageCode = "ar" ;

    public static String defaultLanguage = "ar";

    public static String currency = "ر.س";

    public static String baseUrl = "http://shop.example/" ;
    /**
     * Computed once at class initialisation, so assigning a new baseUrl later does not change this
     * value.
     */
    public static String filesUrl = baseUrl+"admin/files/";
    public static String selectedTitle = "";
    public static int selectedCount = 0;

    public static String primaryColor = "#d23001";
    public static  Boolean locationDialogNeedsLayout = false;
    public static  Boolean isConnected = false;

    public static MenuEntry[] menuItems = null;

    DisplayImageOptions displayOptions = null;
    ImageLoader imageLoader = null;
    public AppHelper()
    {
        // Options shared by loadImage for every call on this instance: results are cached both in
        // memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(0)
                .showImageOnLoading(0)
                .showImageOnFail(0)
                .cacheInMemory(true).cacheOnDisk(true)
                .build() ;

        imageLoader = ImageLoader.getInstance();
    }

    public   void loadImage( Context context , ImageView img,  String imgName )
    {

        // The name is appended to the server's files folder with no encoding. For example, "a.png"
        // gives baseUrl followed by "admin/files/a.png".
        String imgPath = baseUrl+"admin/files/" + imgName;
        imageLoader.displayImage(imgPath , img, displayOptions) ;
    }


    public static String getSetting(Context ctx , String key)
    {
        // The first call loads every stored pair. Later calls reuse the map, so preferences
        // written afterwards are not seen until loadSettings runs again.
        if(cacheMap == null)
            AppHelper.loadSettings(ctx);

        // Returns null for a key that was never stored.
        return AppHelper.cacheMap.get(key);
    }

    public static void loadSettings(Context ctx)
    {
        // Replaces the whole map rather than merging, so keys removed from the preferences
        // disappear from the cache too.
        AppHelper.cacheMap = new HashMap<String,String>();

        SharedPreferences pr = ctx.getSharedPreferences("cacheSetting", 0);

        Map<String,?> keys = pr.getAll();
        for(Map.Entry<String,?> entry : keys.entrySet() ){
            // Every value is stored via toString, so ints or booleans in the preferences come back
            // as their text form, for example true becomes "true".
            AppHelper.cacheMap.put(entry.getKey().toString(), entry.getValue().toString() );
        }
    }
    public   void loadAdminImage( Context context , ImageView img,  String imgName )
    {

        // Unlike loadImage, the path is rooted at "admin/" itself rather than "admin/files/".
        String imgPath = baseUrl+"admin/" + imgName;
        // Options are built fresh for each call, with the same memory and disk caching as the
        // shared instance options.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(0)
                .showImageOnLoading(0)
                .showImageOnFail(0)
                .cacheInMemory(true).cacheOnDisk(true)
                .build() ;

        new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        ImageLoader.getInstance().displayImage(imgPath  , img, displayOptions) ;
    }

    public  void loadImageWithOptions( Context context , ImageView img,  String imgPath , DisplayImageOptions displayOptions)
    {

        // Passes the path through unchanged, so the caller supplies a full URL and its own
        // options.
        ImageLoader.getInstance().displayImage(imgPath , img, displayOptions) ;


    }


    /**
     * Static variant of loadImage that needs no AppHelper instance and draws the bitmap with
     * rounded corners of the given radius in pixels.
     */
    public static void loadRoundedImage( Context ctx , ImageView img,  String originalImageUrl  ,  int radius )
    {
        String imgPath = baseUrl+"admin/files/" + originalImageUrl;



        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(radius))
                .showImageForEmptyUri(0)
                .showImageOnLoading(0)
                .showImageOnFail(0)

                .cacheInMemory(true).cacheOnDisk(true)
                .build() ;

        new ImageLoaderConfiguration.Builder(ctx.getApplicationContext())
                .threadPriority(3)

                .denyCacheImageMultipleSizesInMemory()

                .diskCacheFileNameGenerator(new Md5FileNameGenerator())

                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        ImageLoader.getInstance().displayImage(imgPath, img, displayOptions) ;
    }






    /** show an alert dialog to the user                     */

    public void showAlertDialog(Context context, String title, String body ,    String buttonText    , int type) {


        // The dialog style comes straight from type, and the dialog is shown at once with a single
        // confirm button labelled buttonText.
        SweetAlertDialog pDialog = new SweetAlertDialog(context, type);
        pDialog.setContentText(body);
        pDialog.setTitleText(title);
        pDialog.setConfirmText(buttonText);
        pDialog.show();



    }

    /**
     * like/unlike an item and updates shared preferences. returns true if liked, or false if unliked
     */
    public Boolean toggleLike (Context context , Boolean iLike ,String id ){

        SharedPreferences settings = context.getSharedPreferences("userItems", 0);

        // Likes are stored as ids each followed by a comma, for example "4,9,".
        String userLikes = settings.getString("likes", "");
        Boolean isLiked = false;

        // iLike is the current state, and the method flips it: true removes the id, false appends
        // it.
        if (iLike) {
            isLiked = false;
            String newLikesValue = "";
            // split drops trailing empty strings, so "4,9," yields ["4","9"]. Every remaining id
            // except this one is written back with a comma, so removing 9 leaves "4,".
            String[] likes = userLikes.split("\\,");
            for (int i = 0; i < likes.length; i++) {
                if (!likes[i].equals(id)) {
                    newLikesValue += likes[i];
                    newLikesValue += ",";
                }
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("likes", newLikesValue);
            editor.commit();
        } else {
            isLiked = true;
            //append this one
            userLikes += id + ",";
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("likes", userLikes);
            editor.commit();
        }

        // Returns the new state, which is the opposite of iLike.
        return isLiked;
    }

    /**
     *  loves/dislikes an item and updates shared preferences
     * */
    public Boolean toggleLove (Context context , Boolean iLove ,String id ){
        // Same algorithm as toggleLike, but on the separate "loves" key of the same preference
        // file.
        SharedPreferences settings = context.getSharedPreferences("userItems", 0);

        String userLikes = settings.getString("loves", "");

        Boolean isLoved = false;

        if (iLove) {
            isLoved = false;
            String newLikesValue = "";
            String[] likes = userLikes.split("\\,");
            for (int i = 0; i < likes.length; i++) {
                if (!likes[i].equals(id)) {
                    newLikesValue += likes[i];
                    newLikesValue += ",";
                }
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("loves", newLikesValue);
            editor.commit();
        } else {
            isLoved = true;
            //append this one
            userLikes += id + ",";
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("loves", userLikes);
            editor.commit();
        }

        return isLoved;
    }

    /** Utility functions to check if the given item is liked&loved by current user */
    public Boolean isLoved (Context context ,String id ){
        SharedPreferences settings = context.getSharedPreferences("userItems", 0);

        String userLoves = settings.getString("loves", "999999");

        // Exact match on whole ids, so "1" does not match inside "12" in "12,5,".
        return (Arrays.asList(userLoves.split("\\,")).contains(id));

    }


    public Boolean isLiked (Context context ,String id ){
        SharedPreferences settings = context.getSharedPreferences("userItems", 0);

        String userLikes = settings.getString("likes", "999999");

        // When the "likes" key is missing, the fixed default string is split and compared instead,
        // so only that one token can match.
        return (Arrays.asList(userLikes.split("\\,")).contains(id));

    }


    /** add/remove items from basket - shared prefs
     * each basket item has id, then count and comment
     */
    public void addToBasket (Context context, String id  ){

        SharedPreferences settings = context.getSharedPreferences("userItems", 0);

        String basketString = settings.getString("basketItems", "");
        // Counts and comments sit at the same index as their id in basketItems, for example ids
        // "5,7,", counts "1,2," and comments "null,null,".
        String itemCount = settings.getString("itemsCount", "");
        String basketComments = settings.getString("basketComments", "");



        // An id already in the basket gets its count raised. Otherwise a new entry is appended
        // with count 1 and comment "null".
        if(Arrays.asList( basketString.split("\\,")).contains(id )) {
            //update the count
            String[] basketItems = basketString.split("\\,");
            String[] comments = basketComments.split("\\,");
            String[] countItems = itemCount.split("\\,");
            for (int i = 0; i < basketItems.length; i++) {
                if (basketItems[i].equals(id)) {
                    String val = countItems[i];
                    // The stored count must parse as an integer. With counts "1,2," adding id 7
                    // turns "2" into "3".
                    countItems[i] = "" + (Integer.parseInt(val) + 1);
                    break;
                }
            }
            String _basketItems = "";
            String _countItems = "";
            String _comments = "";
            for (int i = 0; i < basketItems.length; i++) {
                _basketItems += (basketItems[i] + ",");
                _countItems += (countItems[i] + ",");
                // Pads missing comment slots with "null", so the comment list grows to the length
                // of the id list and keeps the indexes aligned.
                _comments += ((comments.length > i? comments[i]:"null") +",");
            }

            basketComments = _comments;
            itemCount = _countItems;
            basketString = _basketItems;
        }
        else {
            //add
            basketString += (id + ",");
            itemCount += ("1,");
            basketComments += ("null,");
        }



        // All three keys go in one editor and one commit, so they are written together.
        settings = context.getSharedPreferences("userItems", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("basketItems", basketString);
        editor.putString("itemsCount", itemCount);
        editor.putString("basketComments", basketComments);
        editor.commit();

    }

    public void decrementBasketItem(Context context , String id)
    {
        SharedPreferences settings = context.getSharedPreferences("userItems", 0);

        String basketString = settings.getString("basketItems", "");
        String itemCount = settings.getString("itemsCount", "");
        String basketComments = settings.getString("basketComments", "");

        {
            //update the count
            String[] basketItems = basketString.split("\\,");
            String[] comments = basketComments.split("\\,");
            String[] countItems = itemCount.split("\\,");
            for (int i = 0; i < basketItems.length; i++) {
                if (basketItems[i].equals(id)) {
                    String val = countItems[i];
                    // Lowers the count by one and keeps the entry even when it reaches 0. Deleting
                    // an entry is done by removeFromBasket.
                    countItems[i] = "" + (Integer.parseInt(val) - 1);
                    break;
                }
            }
            String _basketItems = "";
            String _countItems = "";
            String _comments = "";
            for (int i = 0; i < basketItems.length; i++) {
                _basketItems += (basketItems[i] + ",");
                _countItems += (countItems[i] + ",");
                // Rebuilds the comments list with "null" padding, so it always ends with as many
                // entries as there are ids.
                _comments += ((comments.length > i? comments[i]:"null") +",");

            }

            basketComments = _comments;
            itemCount = _countItems;
            basketString = _basketItems;
        }


        settings = context.getSharedPreferences("userItems", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("basketItems", basketString);
        editor.putString("itemsCount", itemCount);
        editor.putString("basketComments", basketComments);
        editor.commit();


    }
    public void removeFromBasket (Context context, String id  ){

        SharedPreferences settings = context.getSharedPreferences("userItems", 0);

        String basketString = settings.getString("basketItems", "");
        String basketComments = settings.getString("basketComments", "");
        String itemCount = settings.getString("itemsCount", "");


        {
            String[] basketItems = basketString.split("\\,");
            String[] countItems = itemCount.split("\\,");
            String[] commentItems = basketComments.split("\\,");
            String  _basketItems= "";
            String  _countItems= "";
            String _comments= "";
            // Copies every entry whose id differs, taking the count and comment at the same index.
            // This keeps the three lists aligned after removal. For example, removing 7 from
            // "5,7,9," with counts "1,2,1," gives "5,9," and "1,1,".
            for (int i = 0; i < basketItems.length; i++) {
                if (!basketItems[i].equals(id)) {
                    //if different add it back

                    _basketItems += basketItems[i];
                    _basketItems += ",";
                    _countItems += countItems[i];
                    _countItems += ",";

                    // Comments may be shorter than the id list, so a missing slot is written back
                    // as "null".
                    _comments +=(( commentItems.length >i? commentItems[i] : "null") +",");
                }
            }

            basketString = _basketItems;
            itemCount = _countItems;
            basketComments = _comments;

        }




        settings = context.getSharedPreferences("userItems", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("basketItems", basketString);
        editor.putString("itemsCount", itemCount);
        editor.putString("basketComments", basketComments);
        editor.commit();

    }

    public void setBasketComment (Context context, String id , String comment )
    {
        SharedPreferences settings = context.getSharedPreferences("userItems", 0);

        String basketItems  = settings.getString("basketItems", "");
        String basketComments = settings.getString("basketComments", "");

        String [] original = basketItems.split("\\,");
        // The -1 limit keeps trailing empty fields, so "null,null," splits into three parts. The
        // extra slot lets the loop below index as far as the ids reach in that case.
        String[] comments = basketComments.split("\\,", -1);

        //find the corresponding item and set the comment
        for (int i =0;i< original.length;i++)
            if(original[i].equals(id))
            {
                // Percent-encodes "%" first and then ",", so a comment cannot break the
                // comma-separated list. For example, "50%, hot" is stored as "50%25%2C hot".
                comments[i] = comment.replace("%", "%25").replace(",", "%2C");
                break;
            }

        String _basketItems = "";
        String  _comments  = "";

        // Counts are neither read nor written here; only the id and comment lists are rebuilt,
        // with "null" filling any missing comment.
        for (int i = 0; i < original.length; i++)
        {
            _basketItems += (original[i] + ",");
            _comments += ((comments.length > i? comments[i]:"null") +",");
        }


        settings = context.getSharedPreferences("userItems", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("basketItems" , _basketItems);
        editor.putString("basketComments", _comments);

        editor.commit();
    }


    public static String truncateText(String desc, Context  ctx)
    {

        // Keeps at most 600 characters on tablets and 200 elsewhere. For example, a 350-character
        // text is cut to 200 on a phone but kept whole on a tablet.
        if(isTablet(ctx))
            desc = desc.substring( 0,desc.length()>600? 600: desc.length());
        else
            desc = desc.substring( 0,desc.length()>200? 200: desc.length());

        return desc;
    }


    /**
     * Computes the physical diagonal in inches from pixel size and dpi along each axis, and calls
     * the device a tablet at 6.5 inches or more. The context must be an Activity because of the
     * cast.
     */
    public static boolean isTablet(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // widthPixels is an int and xdpi a float, so the division is in floating point. For
        // example, 1080 px at 480 dpi gives 2.25 inches.
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        // Continuing the example with 1920 px at 480 dpi, the height is 4 inches and the diagonal
        // is sqrt(5.0625 + 16), about 4.59, so the result is false.
        double screenInches = Math.sqrt(x+y);
        if(screenInches >= 6.5){
            return true;
        }
        return false;
    }
    public static String getDeviceId(Activity activity) {

        final TelephonyManager tm = (TelephonyManager)activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null return into the text "null", so hashCode below always
        // has a string to work on.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The high 64 bits come from the Android id's hash, and the low 64 bits pack the device id
        // hash above the serial hash. The same inputs therefore always give the same UUID string.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }
    public static int darkenColor(int color, float fraction) {
        float[] hsv_ = new float[3];
        Color.colorToHSV(color, hsv_);
        // Scales the HSV value (brightness) to 80 percent, so a value of 1.0 becomes 0.8 while hue
        // and saturation are kept.
        hsv_[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv_);
        return color;
    }

    String randomString()
    {
        String SALTCHARS = "qwertyuiopasdfghjklzxcvbnm1234567890";

        String text = "";
        Random rand = new Random();
        // nextInt(2) returns 0 or 1, so the result has 5 or 6 characters drawn from the 36
        // lowercase letters and digits.
        int n = 5 + rand.nextInt(2);
        for (int i = 0; i < n; i++) {
            char c = SALTCHARS.charAt(rand.nextInt(SALTCHARS.length()));
            text += c;
        }

        return text;
    }

    void showRegisterRequired(Context ctx)
    {
        // Uses style type 0 with an empty title, a message from resources and an OK button label.
        showAlertDialog(ctx , "", ctx.getResources().getString(R.string.you_need_to_register), ctx.getResources().getString(R.string.ok) , 0);
    }


    public void openItemPage(Context ctx , Place place )
    {
        Intent act;
        act = new Intent(ctx, MainPage.class);
        // This value is overwritten just below, where the sort order picks page type 1 or 2.
        act.putExtra("pageType", 1);

        act.putExtra("goPage", true);
        if(place.getSortOrder() == 1)
            act.putExtra("pageType", 1);
        else
            act.putExtra("pageType", 2);

        Bundle b = new Bundle();
        // Each Place getter fills the bundle key listed beside it, and the receiving page reads
        // these keys by name.
        b.putInt("id", place.getId());
        b.putString("details", place.getAddress());
        b.putInt("categoryId",  place.getReviewCount());
        b.putInt("sold", place.getStars());
        b.putDouble("priceBefore", place.getLatitude());
        b.putDouble("priceAfter", place.getLongitude());
        b.putString("title", place.getName());
        b.putString("image", place.getPhone());
        b.putString("url", place.getWebsite());
        b.putBoolean("iLike", place.isOpen());
        b.putBoolean("cached", true);
        b.putInt("typeId", place.getId());
        b.putInt("loversNumber", place.getLikes());
        b.putInt("commentsNumber", place.getViews());

        // Copies the "menue" extra from the current activity's intent, so ctx must be an Activity.
        act.putExtra("menue",   ((Activity)ctx).getIntent().getSerializableExtra("menue"));
        act.putExtra("bundle", b);

        b.putString("comments_active", place.getCategory());
        b.putString("likes_active", place.getEmail());

        ctx.startActivity(act);

    }

    /**
     * Picks a fragment class from the menu type and adds it over MainPage's frame_container with
     * the title on MainPage.titleView. ctx must be a FragmentActivity.
     */
    public void openMenuPage (MenuEntry menu , Context ctx )
    {
        int menuType = menu.getType();
        Bundle bundle = new Bundle();
        android.support.v4.app.Fragment fragment = null;

        bundle.putInt("typeId", menu.getTypeId());
        bundle.putInt("styleType", menu.getStyleType());
        // The title is set before dispatch, so even a type with no branch below still changes the
        // header.
        MainPage.titleView.setText(menu.getTitle());
        if(menuType == 1)
        {
            fragment = new ItemDetailsFragment();
        }
        else if(menuType == 2)
        {
            fragment = new PartnersFragment();
        }
        else if(menuType == 3)
        {
            fragment = new PartnersFragment();
        }
        else if(menuType == 4)
        {
            fragment = new ItemsFragment();
        }
        else if(menuType == 5)
        {
            fragment = new ItemDetailsFragment();
        }
        else if(menuType == 6)
        {
            fragment = new ItemDetailsFragment();
            // Only type 6 adds the haveBasket flag to the arguments, which are otherwise identical
            // to types 1, 5 and 13.
            bundle.putBoolean("haveBasket", true);
        }
        else if(menuType == 7)
            fragment = new FaqFragment();

        else if(menuType == 13)
            fragment = new ItemDetailsFragment();

        else if(menuType == 9)
        {
            fragment = new BranchesFragment();
        }
        else if(menuType ==  10)
        {
            fragment = new NotificationsFragment();
        }
        else if(menuType ==  12)
        {
            fragment = new ContactFragment();
        }
        else if(menuType ==  8)//register
        {
            fragment = new RegisterFragment();
        }
        else if(menuType ==  15)
        {
            fragment = new SearchFragment();
        }
        else if(menuType ==  16)
        {
            fragment = new Chat();
        }
        else if(menuType ==  17)
        {
            fragment = new OrdersFragment();
        }
        else if(menuType ==  20)
        {
            fragment = new SaidAboutUsFragment();
        }
        else if(menuType ==  21)//Basket page
        {

            ((android.support.v4.app.FragmentActivity) ctx).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, new BasketFragment()).addToBackStack( ctx.getResources().getString(R.string.basket)+",30bs14").commit();

            // The basket branch replaces the container instead of adding to it, and then overrides
            // the title set at the top with the basket label.
            MainPage.titleView.setText(ctx.getResources().getString(R.string.basket));

        }
        else if(menuType ==  22)//Favourite
        {
            ((android.support.v4.app.FragmentActivity) ctx).getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_container, new FavouritesFragment()).addToBackStack( ctx.getResources().getString(R.string.favourite)+",20fv04").commit();

        }
        else if(menuType ==  23)//Home
        {
            ((android.support.v4.app.FragmentActivity) ctx).getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_container, new HomeFragment()).addToBackStack( ctx.getResources().getString(R.string.main_page)+",mm67mp11pp").commit();

        }
        else if(menuType ==  25)
        {
            ((android.support.v4.app.FragmentActivity) ctx).getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_container,  new UpdateProfileFragment() ).addToBackStack("update").commit();
        }

        // Types 21, 22, 23 and 25 commit their own transactions and leave fragment null, so this
        // block runs only for the types that assigned a fragment above.
        if (fragment != null) {


            // Arguments must be set before the transaction is committed, so the fragment receives
            // typeId and styleType when it is created.
            fragment.setArguments(bundle);

            ((android.support.v4.app.FragmentActivity) ctx).getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_container, fragment).addToBackStack( menu.getTitle()+",m"+menu.getId()).commit();



            MainPage.titleView.setText(menu.getTitle());


        }
    }

    public int saveChatMessage(ChatMessage chatMessage , int sent , ChatDatabase database)
    {
        // Stamps the message with the time of day only, in 12-hour form with an AM/PM marker, for
        // example "03:45 PM".
        String c = new SimpleDateFormat("hh:mm aa").format(new Date());
        chatMessage.setTimestamp(c);
        ContentValues msgValues = new ContentValues();
        msgValues.put( "message" ,  chatMessage.getText() );
        msgValues.put( "voice" ,  chatMessage.getAudioPath() );
        msgValues.put( "image" ,  chatMessage.getImageName() );
        msgValues.put("location" , chatMessage.getLocation());
        msgValues.put("sender_id" , Integer.valueOf(chatMessage.getSenderId()));
        msgValues.put("receiver_id" , Integer.valueOf(chatMessage.getReceiverId()));
        msgValues.put( "local_image_path" ,  chatMessage.getAttachment() );
        msgValues.put( "local_voice_path" ,  chatMessage.getLocalVoicePath() );
        msgValues.put("sent", Integer.valueOf(sent));
        msgValues.put("created_time",chatMessage.getTimestamp());
        byte[] img = null;

        // An image is optional. Without one, temp_image is stored as null, otherwise the stream's
        // bytes are stored.
        if(chatMessage.getImage()!=null)
            img = chatMessage.getImage().getStream().toByteArray();


        msgValues.put("temp_image" , img ) ;
        // The row id from the insert is narrowed to int before it is returned.
        int id = (int)database.insert("chat", msgValues) ;
        return id;
    }

    /**
     * Maps the ten Arabic-Indic digits and the Arabic decimal separator to ASCII, so "١٢٫٥"
     * becomes "12.5" and can be parsed. Other characters are left untouched.
     */
    public static String convertArabicDigits(String number) {

        number =  number.replaceAll("١", "1");
        number =  number.replaceAll("٢", "2");
        number =  number.replaceAll("٣", "3");
        number =  number.replaceAll("٤", "4");
        number =  number.replaceAll("٥", "5");
        number =  number.replaceAll("٦", "6");
        number =  number.replaceAll("٧", "7");
        number =  number.replaceAll("٨", "8");
        number =  number.replaceAll("٩", "9");
        number =  number.replaceAll("٠", "0");
        number =  number.replaceAll("٫", ".");
        return number;
    }

    public void downloadFile( Context ctx , String url )
    {
        // Creates the Download folder under external storage when it is missing, before the
        // request is built.
        File  folder = new File(Environment.getExternalStorageDirectory() + "/Download");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        DownloadManager downloadmanager = (DownloadManager) ctx.
                getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.
                Request(uri);
        // The saved file name is the last path segment of the URL, so a URL ending in
        // "/files/report.pdf" saves as "report.pdf" in the public Downloads directory.
        File f = new File(url);
        // Allows Wi-Fi or mobile data but not roaming. The notification stays visible while
        // downloading and after completion.
        request.setAllowedNetworkTypes
                (DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle(ctx.getResources().getString(R.string.download))
                .setDescription("Download File.")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, f.getName());
        downloadmanager.enqueue(request);
    }

}
