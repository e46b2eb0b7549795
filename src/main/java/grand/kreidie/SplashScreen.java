package grand.kreidie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.android.gms.iid.InstanceID;

import grand.kreidie.avlloading.wang.avi.AVLoadingIndicatorView;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.JsonResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application's splash screen activity: loads the app settings and menu,
 * registers for push messages and signs the user in before opening the main page
 */
public class SplashScreen extends Activity {

    SharedPreferences preferences;
    LinearLayout bottomLayout;
    private ThemedResources resourcesWrapper;
    TextView arabicText,englishText;
    /**
     * Filled by registerGcm's background token request and then copied into googleId, which
     * loginUser and createFakeAccount send as google_id. It stays empty when the token request
     * fails.
     */
    String gcmToken = "";
    String googleId = "";

    /**
     * Project number in Google Developer Console,
     * used as the sender id for push notifications
     */
    private final String senderId = "YOUR_GCM_SENDER_ID";

    Animation inAnimation = null;
    Animation outAnimation = null;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        // fakeLayout, the two language choices and the company logo all start hidden while the
        // splash runs.
        RelativeLayout usualLayout = (RelativeLayout) findViewById(R.id.fakeLayout);
        usualLayout.setVisibility(View.GONE);

        arabicText = (TextView) findViewById(R.id.arabic);
        englishText = (TextView) findViewById(R.id.english);
        arabicText.setVisibility(View.GONE);
        englishText.setVisibility(View.GONE);

        preferences = getSharedPreferences("userSetting", MODE_PRIVATE);

        ImageView companyLogo = (ImageView) findViewById(R.id.companyLogo);
        companyLogo.setVisibility(View.GONE);

        ImageView animationImage = (ImageView) findViewById(R.id.animationImage);

        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(animationImage);
        // The raw splash resource is shown through a GlideDrawableImageViewTarget, which can play
        // an animated GIF; the delay begins at the same time.
        Glide.with(this).load(R.raw.splash_screen).into(imageViewTarget);
        showSplashDelay();


        // Saving a language and clearing firstTime makes initLanguage use this choice instead of
        // the server default. Each click also starts another delay, so fetchSettings runs again.
        arabicText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("language","ar");
                editor.putBoolean("firstTime", false);
                editor.commit();
                showSplashDelay();
            }
        });

        // Same as the Arabic choice, storing "en" instead.
        englishText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("language","en");
                editor.putBoolean("firstTime", false);
                editor.commit();
                showSplashDelay();
            }
        });


        // Assigned on ApiRequest's shared static field before fetchSettings, loginUser or
        // createFakeAccount create any request.
        ApiRequest.context = this;


        preferences = getSharedPreferences("userSetting", MODE_PRIVATE);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

        // Uses the color saved by a previous fetchSettings, where it is stored as "#" plus
        // app_color. The fallback applies only until a settings response has been handled once.
        AppHelper.primaryColor = preferences.getString("color", "#d23001");
        // Show the copyright section when it is enabled in the saved settings
        if (preferences.getString("copyright", "").equals("1"))
            bottomLayout.setVisibility(View.VISIBLE);

        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example"));
                    startActivity(browserIntent);
                } catch (Exception e) {
                }
            }
        });
        mainLayout.setBackgroundColor(Color.parseColor(AppHelper.primaryColor));

        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppHelper.darkenColor(Color.parseColor(AppHelper.primaryColor), 3));
            window.setNavigationBarColor(AppHelper.darkenColor(Color.parseColor(AppHelper.primaryColor), 3));
        }

    }

    @Override
    public Resources getResources() {
        // The wrapper is created on the first call and reused, so every call returns the same
        // wrapper around the activity's base resources.
        if (resourcesWrapper == null) {
            resourcesWrapper = new ThemedResources(super.getResources());
        }
        return resourcesWrapper;
    }


    /**
     * Waits four seconds on a background thread, then calls fetchSettings on the main thread from
     * onPostExecute. Every call starts its own independent wait, so repeated calls lead to
     * repeated settings requests.
     */
    public void showSplashDelay() {

        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {        // Method runs in background

                try {
                    // An interrupted sleep is only logged; the settings fetch still follows.
                    Thread.sleep(4000l);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                fetchSettings();
            }

        };

        task.execute();

    }

    /**
     * InstanceID.getToken does blocking network work, so it runs in doInBackground. The login
     * decision waits for onPostExecute, so googleId holds the token, or "" after an IOException,
     * before it is sent.
     */
    private void registerGcm() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                InstanceID instanceID = InstanceID.getInstance(SplashScreen.this);
                try {
                    gcmToken = instanceID.getToken(senderId, "GCM", null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // When the app_website setting is "2", neither login path runs and the splash
                // screen stays open.
                if(!AppHelper.getSetting(SplashScreen.this, "app_website").equals("2")){
                SharedPreferences pref = getSharedPreferences("userSetting", MODE_PRIVATE);

                googleId = gcmToken;

                // A device account is created unless a login is recorded and a mail or phone is
                // stored. For example, login=true with mail "" and phone "" still goes to
                // createFakeAccount.
                if (pref.getBoolean("login", false) == false || (pref.getString("mail", "").equals("") && pref.getString("phone", "").equals("")))
                    createFakeAccount();
                else
                    loginUser();
                }
            }
        };
        task.execute();
    }

    /**
     * Requests {"method":"setting"} and applies the response in a fixed order, with registerGcm as
     * the last step. Any JSONException before that point skips the rest, including registerGcm,
     * leaving the app on the splash screen.
     */
    public void fetchSettings() {

        ApiRequest j = new ApiRequest(null, new ApiRequest.JsonResponseListener() {

            @Override
            public void onResponse(JsonResponse jsonResponse) {
                try {

                    JSONObject categoriesResponse = new JSONObject(jsonResponse.getBody());
                    final JSONArray categoriesResults = categoriesResponse.getJSONArray("settings");

                    // Only the first element of settings is cached, and it replaces
                    // AppHelper.cacheMap and the cacheSetting preferences.
                    saveCache(categoriesResults.getJSONObject(0));
                    SharedPreferences preferences = getSharedPreferences("userSetting", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // These writes and the name_en write below are saved together by the commit
                    // that follows the banners.
                    editor.putString("color", "#" + AppHelper.getSetting(SplashScreen.this, "app_color"));
                    editor.putString("splashscreen_name", AppHelper.getSetting(SplashScreen.this, "splashscreen_name"));
                    editor.putString("copyright", AppHelper.getSetting(SplashScreen.this, "copyright"));

                    JSONArray menuJson = categoriesResponse.getJSONArray("menu");
                    // The array is sized to the menu and filled index by index in the loop below,
                    // so every slot is set when parsing succeeds.
                    AppHelper.menuItems = new MenuEntry[menuJson.length()];
                    AVLoadingIndicatorView.indicatorId = Integer.parseInt(AppHelper.getSetting(SplashScreen.this, "loading"));
                    // Must run before anything that appends AppHelper.defaultLanguage to a key:
                    // the currency_ and name_ lookups, banner titles and menu titles.
                    initLanguage();
                    // A missing or malformed banners array is ignored so the rest of startup
                    // continues.
                    try{
                    JSONArray banners = categoriesResponse.getJSONArray("banners");
                    saveBanners(banners);
                    }catch (Exception e){}
                    // Reads cacheMap directly, so with defaultLanguage "en" the key is
                    // currency_en; a key absent from the settings yields null.
                    AppHelper.currency = AppHelper.cacheMap.get("currency_" + AppHelper.defaultLanguage);
                    // Always stored under name_en, but holds the name for the current language.
                    editor.putString("name_en", AppHelper.getSetting(SplashScreen.this, "name_" + AppHelper.defaultLanguage));
                    editor.commit();
                    for (int i = 0; i < menuJson.length(); i++) {
                        JSONObject menuItem = menuJson.getJSONObject(i);
                        MenuEntry scoreRecord = new MenuEntry();
                        scoreRecord.setId(menuItem.getInt("id"));
                        scoreRecord.setParentId(menuItem.getInt("menu_id"));
                        scoreRecord.setIcon(menuItem.getString("icon"));
                        scoreRecord.setType(menuItem.getInt("type"));
                        scoreRecord.setTypeId(menuItem.getInt("type_id"));
                        scoreRecord.setStyleType(menuItem.getInt("style_type"));
                        scoreRecord.setLineBefore(menuItem.getInt("line_before"));
                        scoreRecord.setTitle(menuItem.getString("name_" + AppHelper.defaultLanguage));

                        AppHelper.menuItems[i] = scoreRecord;
                    }
                    registerGcm();


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        JSONObject postObject = new JSONObject();
        try {
            postObject.put("method", "setting");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        j.execute(postObject);
    }

    /**
     * Posts a login with the stored credentials and moves to MainPage according to the response. A
     * connection error leaves the splash open. A body of "null" clears the stored profile and
     * opens MainPage with fragmentType 1. Otherwise the first array element goes through
     * saveUserData, and MainPage opens with fragmentType 2 and isActive taken from the record.
     */
    public void loginUser() {
        final Intent intent = new Intent(this, MainPage.class);
        ApiRequest j = new ApiRequest(null, new ApiRequest.JsonResponseListener() {

            @Override
            public void onResponse(JsonResponse jsonResponse) {

                // Turns off the transition animation for the activity switch that follows.
                overridePendingTransition(0, 0);
                if (!jsonResponse.getStatus().equals("ConnectionError"))
                    if (jsonResponse.getBody().equals("null")) {

                        // The profile is reset to empty values, using the same types saveUserData
                        // writes for mail, phone and active, so later getString reads of these
                        // keys still match.
                        SharedPreferences preferences = getSharedPreferences("userSetting", MODE_PRIVATE);

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("id", 0);
                        editor.putString("mail", "");
                        editor.putString("name", "");
                        editor.putString("active", "0");
                        editor.putString("phone", "");
                        editor.putString("image", "");
                        editor.putString("googleId", "");
                        editor.commit();

                        intent.putExtra("fragmentType", 1);
                        MenuEntry scoreRecord = new MenuEntry();
                        scoreRecord.setTitle("sample");

                        try {
                            // Forwards any bundle this activity was started with; hasBundle
                            // records whether one is attached.
                            Bundle bundle = getIntent().getBundleExtra("bundle");
                            if (bundle != null) {
                                intent.putExtra("hasBundle", true);
                                intent.putExtra("bundle", bundle);
                            } else intent.putExtra("hasBundle", false);
                        } catch (Exception e) {
                            intent.putExtra("hasBundle", false);
                        }

                        finish();
                        startActivity(intent);
                    } else {

                        try {
                            JSONArray jArray = new JSONArray(jsonResponse.getBody());


                            JSONObject json_data = jArray.getJSONObject(0);

                            saveUserData(json_data);

                            intent.putExtra("fragmentType", 2);
                            MenuEntry scoreRecord = new MenuEntry();
                            scoreRecord.setTitle("sample");

                            try {
                                Bundle bundle = getIntent().getBundleExtra("bundle");
                                if (bundle != null) {
                                    intent.putExtra("hasBundle", true);
                                    intent.putExtra("bundle", bundle);
                                } else intent.putExtra("hasBundle", false);
                            } catch (Exception e) {
                                intent.putExtra("hasBundle", false);
                            }

                            // finish only schedules this activity to close, so the extras added
                            // below and startActivity still take effect.
                            finish();
                            // Only "1" counts as active; an int 1 read through getString also
                            // gives "1".
                            if (json_data.getString("active").equals("1"))
                                intent.putExtra("isActive", true);
                            else intent.putExtra("isActive", false);

                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

            }
        });

        JSONObject postObject = new JSONObject();
        try {
            SharedPreferences preferences = getSharedPreferences("userSetting", MODE_PRIVATE);
            String userId = "";

            if (!preferences.getString("phone", "").equals(""))          // Phone is defined
                userId = preferences.getString("phone", "");
            if (!preferences.getString("mail", "").equals(""))          // Mail is defined and takes precedence
                userId = preferences.getString("mail", "");

            postObject.put("method", "login");
            postObject.put("mail_phone", userId);
            // The stored password is sent as saved, together with the push token held in googleId.
            postObject.put("password", preferences.getString("password", ""));
            postObject.put("google_id", googleId);
            postObject.put("device_id", AppHelper.getDeviceId(SplashScreen.this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        j.execute(postObject);
    }

    /**
     * Copies every field of a user record into userSetting except password. Values that read back
     * exactly as an int are stored with putInt, except active and phone, which stay strings so the
     * getString reads of phone in loginUser and registerGcm keep working. For example,
     * {"id":"12","phone":"0911","active":"1"} stores id as int 12 and keeps phone and active as
     * strings. The email field is then copied to mail; if it is missing, the exception is logged,
     * but the fields already put are still committed.
     */
    private void saveUserData(JSONObject json_data) {
        SharedPreferences preferences = getSharedPreferences("userSetting", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        try {
            for (int k = 0; k < json_data.names().length(); k++) {
                if (!json_data.names().getString(k).equals("password"))
                    if (isNumeric(json_data.getString(json_data.names().getString(k))) && !json_data.names().getString(k).equals("active") && !json_data.names().getString(k).equals("phone"))
                        editor.putInt(json_data.names().getString(k), json_data.getInt(json_data.names().getString(k)));
                    else
                        editor.putString(json_data.names().getString(k), json_data.getString(json_data.names().getString(k)));
            }
            editor.putString("mail", json_data.getString("email"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        editor.commit();

    }

    /**
     * A null argument makes parseInt throw NumberFormatException and yields false. So does
     * "99999999999", which overflows int and is therefore stored as a string by saveUserData.
     */
    public static boolean isNumeric(String str) {
        boolean isNumber = false;
        try {
            // a number only when it reads back as written: "0911" or "1.5" stored as a number would lose their text
            isNumber = String.valueOf(Integer.parseInt(str)).equals(str);
        } catch (NumberFormatException nfe) {

        }

        return isNumber;
    }


    public void createFakeAccount() {
        String deviceToken = AppHelper.getDeviceId(SplashScreen.this);
        final Intent intent = new Intent(this, MainPage.class);

        ApiRequest j = new ApiRequest(null, new ApiRequest.JsonResponseListener() {

            @Override
            public void onResponse(JsonResponse jsonResponse) {

                overridePendingTransition(0, 0);
                if (!jsonResponse.getStatus().equals("ConnectionError"))
                    if (!jsonResponse.getBody().equals("null"))
                        try {
                            JSONArray jArray = new JSONArray(jsonResponse.getBody());

                            JSONObject json_data = jArray.getJSONObject(0);
                            saveUserData(json_data);
                            intent.putExtra("fragmentType", 1);
                            MenuEntry scoreRecord = new MenuEntry();
                            scoreRecord.setTitle("sample");

                            try {
                                Bundle bundle = getIntent().getBundleExtra("bundle");
                                if (bundle != null) {
                                    intent.putExtra("hasBundle", true);
                                    intent.putExtra("bundle", bundle);
                                } else intent.putExtra("hasBundle", false);
                            } catch (Exception e) {
                                intent.putExtra("hasBundle", false);
                            }

                            finish();
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


            }
        });

        JSONObject postObject = new JSONObject();
        try {
            postObject.put("method", "fake_account");
            postObject.put("device_id", deviceToken);
            postObject.put("password", deviceToken);
            postObject.put("email", deviceToken + "@mail.com");
            postObject.put("active", 1);
            postObject.put("type", 1);
            postObject.put("google_id", googleId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        j.execute(postObject);
    }

    /**
     * Takes the primary color from the fetched settings, then fixes the language. On the first
     * run, d_lang "1" selects Arabic and anything else selects English, and the choice is saved
     * with firstTime cleared. Later runs reuse the saved language, falling back to "ar" when none
     * is stored.
     */
    public void initLanguage() {
        AppHelper.primaryColor = "#" + AppHelper.getSetting(SplashScreen.this, "app_color");
        SharedPreferences prefs = getSharedPreferences("userSetting", MODE_PRIVATE);
        if (prefs.getBoolean("firstTime", true)) {
            String defaultLang = "en";
            SharedPreferences.Editor editor = prefs.edit();
            if (AppHelper.getSetting(SplashScreen.this, "d_lang").equals("1"))
                defaultLang = "ar";
            editor.putString("language", defaultLang);
            editor.putBoolean("firstTime", false);
            editor.commit();
            changeLanguage(defaultLang);
            AppHelper.defaultLanguage = defaultLang;
        } else {
            changeLanguage(prefs.getString("language", "ar"));
            AppHelper.defaultLanguage = prefs.getString("language", "ar");
        }
    }

    /**
     * Sets the JVM default locale and updates the application context's resource configuration, so
     * resources loaded through that context afterwards use the new locale.
     */
    public void changeLanguage(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());
    }

    /**
     * Rebuilds AppHelper.cacheMap from scratch and mirrors each value as a string into the
     * cacheSetting preferences. A key whose value cannot be read is logged and skipped, and the
     * rest are kept.
     */
    public void saveCache(JSONObject json_data) {

        AppHelper.cacheMap = new HashMap<String, String>();
        SharedPreferences preferences = getSharedPreferences("cacheSetting", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (int k = 0; k < json_data.names().length(); k++) {
            try {
                AppHelper.cacheMap.put(json_data.names().getString(k), "" + json_data.getString(json_data.names().getString(k)));
                editor.putString(json_data.names().getString(k), json_data.getString(json_data.names().getString(k)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        editor.commit();

    }

    /**
     * Replaces AppHelper.banners with one Banner per array element, reading the title_ and
     * details_ keys for AppHelper.defaultLanguage. An element missing any field is logged and
     * skipped, and the others are kept.
     */
    public void saveBanners(JSONArray jArray) {
        AppHelper.banners = new ArrayList<Banner>();


        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject banner = jArray.getJSONObject(i);
                Banner object = new Banner();
                object.setIndex(banner.getInt("id"));
                object.setDetails(banner.getString("link"));
                object.setImage(banner.getString("icon"));
                object.setTitle(banner.getString("title_" + AppHelper.defaultLanguage));
                object.setSubtitle(banner.getString("details_" + AppHelper.defaultLanguage));
                object.setPrice(banner.getInt("type"));
                object.setQuantity(banner.getInt("type_id"));
                object.setCategoryId(banner.getInt("style_type"));

                AppHelper.banners.add(object);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onBackPressed() {
        try {
            // Back ends the whole process rather than returning to an earlier screen;
            // super.onBackPressed runs only if killing the process throws.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } catch (Exception e) {
        }
        super.onBackPressed();
    }

}
