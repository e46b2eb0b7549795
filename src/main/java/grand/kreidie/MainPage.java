/*
 * Runs the app's main screen: one activity whose content area, frame_container, is filled by
 * fragments pushed onto the support back stack. It also has a navigation drawer built from
 * AppHelper.menuItems, and action-bar icons and colours taken from AppHelper settings. initialize,
 * run from onCreate, sets shared static state, builds the menu tree, sets up the drawer and icons,
 * then picks the first fragment from the launching intent's extras. Drawer taps do not switch
 * fragments directly: openPage starts a fresh MainPage carrying goPage and the tapped positions,
 * and that new instance opens the entry through openMenuItem. Each back stack entry is named
 * "title,suffix"; onBackPressed and isCurrentPage read those names to restore the title and to
 * skip reopening the visible page.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.Validator;
import grand.kreidie.like.LikeButton;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Suppresses lint's NewApi and InflateParams warnings. The status-bar colouring in initialize has
 * its own SDK check, and the drawer header, drawer footer and dialog views here are inflated with
 * a null parent.
 */
@SuppressLint({"NewApi", "InflateParams"})
public class MainPage extends android.support.v4.app.FragmentActivity {
    // Static, so it can be reached without an activity reference. initialize and onRestart
    // reassign it with findViewById, so it points at the view of whichever MainPage last ran one
    // of them.
    public static TextView titleView;
    // Shows the basket total computed by updateItemCount; static and reassigned the same way as
    // titleView.
    public static TextView itemCountView;
    // The "userSetting" preferences, assigned in initialize. Its mail, password, id and active
    // keys drive every login test in this class, so those tests need initialize to have run.
    SharedPreferences prefs;
    // Top-level drawer entries built by buildMenu, plus the account entries it appends after its
    // loop.
    ArrayList<MenuEntry> menuItems;
    // Runs parallel to menuItems: index i holds an ArrayList of the children of menuItems[i]. The
    // account entries appended after buildMenu's loop get no list here.
    ArrayList<Object> menuChildren;
    // Wraps the basket icon and its count; updateActionIcons shows or hides it together with the
    // icon.
    RelativeLayout basketLayout;
    // Created on the first getResources call and reused afterwards.
    private ThemedResources resourcesWrapper;
    private DrawerLayout drawerLayout;
    private ExpandableListView drawerList;
    // Besides feeding the drawer, initialize uses it to resolve the child entry chosen through
    // openPage.
    private MenuAdapter drawerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initialize, because initialize looks up views by id and
        // would get nulls without the layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_page);
        initialize();
    }

    // The framework calls this for each view it inflates, so the check runs during setContentView.
    // The isFinishing guard makes sure finish and the splash redirect happen only once, not once
    // per view; the view itself is returned unchanged.
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Menu data is not loaded: go back to the splash screen
        if (AppHelper.menuItems == null && !isFinishing()) {
            finish();
            Alerts.openActivity(MainPage.this, SplashScreen.class);
        }
        View result = super.onCreateView(parent, name, context, attrs);
        return result;
    }

    @Override
    public void onRestart() {
        // References are fetched again because the static fields may have been overwritten by
        // another MainPage instance, which openPage creates, while this one was stopped.
        itemCountView = (TextView) findViewById(R.id.itemCount);
        titleView = (TextView) findViewById(R.id.title);
        // If the shared menu data was cleared while stopped, every activity in the task is closed
        // and the app restarts from the splash screen.
        if (AppHelper.menuItems == null) {
            finishAffinity();
            Alerts.openActivity(MainPage.this, SplashScreen.class);
        }
        super.onRestart();
        try {
            // The basket may have changed while this screen was hidden. A malformed stored count
            // throws here and is only printed.
            updateItemCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void chat(View view) {
        // Continues only when checkMemberLogin has not already diverted to the login page. Chat
        // then opens in a new MainPage with pageType 5, which initialize turns into a Chat
        // fragment.
        if (!checkMemberLogin()) {
            // Chat is allowed when it is not members-only, or when the stored login is complete:
            // non-empty mail and password, non-zero id, and active not "0". buildMenu and
            // checkMemberLogin use the same test.
            if (!AppHelper.getSetting(this, "chat_for_members_only").equals("1") || (!prefs.getString("mail", "").equals("") && !prefs.getString("password", "").equals("") && prefs.getInt("id", 0) != 0 && !prefs.getString("active", "").equals("0"))) {

                Intent i = new Intent(MainPage.this, MainPage.class);
                i.putExtra("pageType", 5);
                i.putExtra("goPage", true);
                overridePendingTransition(0, 0);
                startActivity(i);

            } else {
                new AppHelper().showRegisterRequired(MainPage.this);
            }
        }
    }

    public void favourite(View view) {
        if (!checkMemberLogin()) {
            // add keeps the current fragment underneath, so Back returns to it. The "title,suffix"
            // name lets onBackPressed restore the earlier title.
            getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new FavouritesFragment()).addToBackStack(getResources().getString(R.string.favourite) + ",20fv04").commit();
            titleView.setText(getResources().getString(R.string.favourite));
        }
    }

    public void notifications(View view) {
        if (!checkMemberLogin()) {
            getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new NotificationsFragment()).addToBackStack(getResources().getString(R.string.notification) + ",20fv04").commit();
            titleView.setText(getResources().getString(R.string.notification));
        }
    }

    public void basket(View view) {
        if (!checkMemberLogin()) {
            // Unlike favourite and notifications, this uses replace, which removes the fragments
            // now in the container. Popping this entry with Back brings them back.
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new BasketFragment()).addToBackStack(getResources().getString(R.string.basket) + ",30bs14").commit();
            titleView.setText(getResources().getString(R.string.basket));
        }
    }

    // Needs buildMenu to have filled menuItems and menuChildren first, since the adapter is built
    // from them.
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ExpandableListView) findViewById(R.id.left_drawer);
        drawerAdapter = new MenuAdapter(this, menuItems, menuChildren);
        if (AppHelper.getSetting(MainPage.this, "menu_line_check").equals("1")) {

        }

        // Colour settings are stored as hex without '#', so it is prefixed here. A malformed value
        // makes parseColor throw, and initialize's try then also skips updateActionIcons.
        drawerList.setBackgroundColor(Color.parseColor("#" + AppHelper.getSetting(this, "menu_bgcolor")));
        View v = LayoutInflater.from(MainPage.this).inflate(R.layout.menu_header, null);
        ImageView image = (ImageView) v.findViewById(R.id.image);
        ImageView headerImage = (ImageView) v.findViewById(R.id.headerImage);
        View shadow = v.findViewById(R.id.shadow);
        TextView companyName = (TextView) v.findViewById(R.id.companyName);
        RelativeLayout headerLayout = (RelativeLayout) v.findViewById(R.id.headerLayout);
        companyName.setTextColor(Color.parseColor("#" + AppHelper.getSetting(this, "menutop_text_color")));
        // The name key depends on the language, e.g. "name_ar" when AppHelper.defaultLanguage is
        // "ar".
        companyName.setText(AppHelper.getSetting(MainPage.this, "name_" + AppHelper.defaultLanguage));
        // Turning the logo off hides the logo, the company name and the shadow together; turning
        // it on only makes the logo visible.
        if (AppHelper.getSetting(this, "menutop_logo_check").equals("1")) {
            image.setVisibility(View.VISIBLE);
            new AppHelper().loadAdminImage(MainPage.this, image, "img/" + AppHelper.getSetting(MainPage.this, "menutop_logo"));
        } else {
            shadow.setVisibility(View.GONE);
            companyName.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        }
        if (AppHelper.getSetting(this, "menutop_image_check").equals("1")) {
            headerImage.setVisibility(View.VISIBLE);
            new AppHelper().loadAdminImage(MainPage.this, headerImage, "img/" + AppHelper.getSetting(MainPage.this, "menutop_image"));
        } else {
            headerImage.setVisibility(View.GONE);

        }
        headerLayout.setBackgroundColor(Color.parseColor("#" + AppHelper.getSetting(this, "menutop_bgcolor")));
        RelativeLayout fakeeLayout = (RelativeLayout) v.findViewById(R.id.fakeeLayout);
        // Tapping the header closes the drawer and stacks a HomeFragment under the same name used
        // for the home page elsewhere.
        fakeeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(drawerList);
                getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new HomeFragment()).addToBackStack(getResources().getString(R.string.main_page) + ",mm67mp11pp").commit();
            }
        });


        // The footer and header are added before setAdapter. On older ListView versions, adding
        // them after setAdapter throws.
        addFooter();
        drawerList.addHeaderView(v);
        drawerList.setAdapter(drawerAdapter);

        // A group with no children acts as a plain link: expanding it opens the page with
        // childPosition -2, which openPage turns into the notSub flag.
        drawerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (drawerAdapter.getChildrenCount(groupPosition) == 0) {
                    drawerLayout.closeDrawer(drawerList);
                    openPage(groupPosition, -2);
                }
            }
        });

        // Tapping a childless group toggles it between expanded and collapsed, so handling
        // collapse as well makes every tap open the page, not every other tap.
        drawerList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                if (drawerAdapter.getChildrenCount(groupPosition) == 0) {
                    drawerLayout.closeDrawer(drawerList);
                    openPage(groupPosition, -2);
                }
            }
        });
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,

                                        int groupPosition, int childPosition, long id) {

                // Returning true marks the click as consumed.
                drawerLayout.closeDrawer(drawerList);
                openPage(groupPosition, childPosition);
                return true;
            }
        });
    }

    public void openCloseMenue(View view) {
        // Opens the drawer when it is closed on the start/left edge, and closes it otherwise.
        if (!drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
            drawerLayout.openDrawer(drawerList);
        } else {
            drawerLayout.closeDrawer(drawerList);

        }
    }

    public void openPage(int groupPosition, int childPosition) {
        // The page id is the group, the literal and the child joined as text, e.g. group 2 child
        // -2 gives "225mywp66-2". If it matches this instance's own pageId, that page is already
        // shown, so only the drawer closes.
        if ((groupPosition + "25mywp66" + childPosition).equals(MainPage.this.getIntent().getStringExtra("pageId"))) {
            drawerLayout.closeDrawer(drawerList);
            return;
        }
        overridePendingTransition(0, 0);

        // Each drawer pick starts a new MainPage on top of this one instead of swapping fragments
        // here. The new instance reads these extras in initialize.
        Intent i = new Intent(MainPage.this, MainPage.class);
        i.putExtra("groupPosition", groupPosition);
        i.putExtra("childPosition", childPosition);
        i.putExtra("pageId", (groupPosition + "25mywp66" + childPosition));
        i.putExtra("pageType", 3);
        // -2 marks a group without children. notSub makes initialize take
        // menuItems.get(groupPosition) instead of asking the adapter for a child.
        if (childPosition == -2) {
            i.putExtra("notSub", true);
        }
        i.putExtra("goPage", true);
        startActivity(i);
    }

    public void addFooter() {
        LayoutInflater inflater = getLayoutInflater();
        View footer = inflater.inflate(R.layout.by_grand, null, false);
        footer.setBackgroundColor(Color.parseColor("#" + AppHelper.getSetting(this, "menu_bgcolor")));
        LinearLayout bygrand = (LinearLayout) footer.findViewById(R.id.bygrand);
        ImageView grandLogo = (ImageView) footer.findViewById(R.id.grandLogo);
        bygrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = LayoutInflater.from(MainPage.this);
                View v = inflater.inflate(R.layout.grandstyle, null);
                TextView site = (TextView) v.findViewById(R.id.grandSite);
                TextView mobile = (TextView) v.findViewById(R.id.mobile);
                LinearLayout callWhatsApp = (LinearLayout) v.findViewById(R.id.callWhatsApp);
                LinearLayout callPhone = (LinearLayout) v.findViewById(R.id.callPhone);
                ImageView close = (ImageView) v.findViewById(R.id.close);
                mobile.setPaintFlags(site.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                // The number comes from the grand_phone setting. The mobile text and the callPhone
                // row both dial it through Alerts.callNumber.
                mobile.setText(AppHelper.getSetting(MainPage.this, "grand_phone"));
                mobile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Alerts.callNumber(MainPage.this, AppHelper.getSetting(MainPage.this, "grand_phone"));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                });
                callPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Alerts.callNumber(MainPage.this, AppHelper.getSetting(MainPage.this, "grand_phone"));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                });
                callWhatsApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String phone = AppHelper.getSetting(MainPage.this, "grand_phone");
                            // Drops a leading "00" international prefix, e.g. "0012345" becomes
                            // "12345". replaceFirst hits position 0 because both leading
                            // characters were just checked.
                            if (phone.charAt(0) == '0' && phone.charAt(1) == '0') {
                                phone = phone.replaceFirst("00", "");
                            }
                            // Targets a messaging app's conversation activity by component name,
                            // passing the number plus a domain as the jid extra. Any failure, such
                            // as the app not being installed, shows the setup_whats message
                            // instead.
                            Intent sendIntent = new Intent("android.intent.action.MAIN");
                            sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                            sendIntent.putExtra("jid",

                                    phone + "@s.whatsapp.net");
                            startActivity(sendIntent);

                        } catch (Exception e) {
                            Alerts.showMessage(MainPage.this, getResources().getString(R.string.setup_whats));
                        }
                    }
                });

                site.setText(Html.fromHtml("<a href=\"http://www.appmaker.example/\"><font color='red'>www.appmaker.example</font> </a> "));
                // LinkMovementMethod makes the anchor inside the HTML text respond to taps.
                site.setMovementMethod(LinkMovementMethod.getInstance());
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainPage.this, R.style.CustomDialog);
                builder.setView(v);
                builder.setCancelable(true);
                // Declared final so the close button's listener can dismiss it. Back and touches
                // outside the dialog also cancel it.
                final android.support.v7.app.AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
        if (AppHelper.getSetting(this, "copyright").equals("1")) {
            drawerList.addFooterView(footer);
        }

    }

    public void search(View view) {
        try {
            // drawerLayout is still null if initialize failed before setupDrawer; the try lets the
            // search page open anyway.
            drawerLayout.closeDrawer(drawerList);
        } catch (Exception e) {
            e.getStackTrace();
        }
        titleView.setText(getResources().getString(R.string.search));
        getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new SearchFragment()).addToBackStack(getResources().getString(R.string.search) + ",20fv04").commit();
    }

    // Any item other than the Arabic one stores "en". The choice is saved to "userSetting", then
    // every activity in the task is closed and the app restarts from the splash screen.
    public void changeLanguage(View view) {
        android.support.v7.widget.PopupMenu popupMenu = new android.support.v7.widget.PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.language_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                SharedPreferences.Editor editor = getSharedPreferences("userSetting", 0).edit();
                if (item.getItemId() ==
                        R.id.arabic) {
                    editor.putString("language", "ar");
                } else {
                    editor.putString("language", "en");
                }
                // commit writes synchronously, so the value is stored before finishAffinity tears
                // the task down.
                editor.commit();
                finishAffinity();
                Alerts.openActivity(MainPage.this, SplashScreen.class);
                return true;
            }
        });

        popupMenu.show();
    }

    // Builds a two-level tree by nested scans over AppHelper.menuItems. An entry with parentId 0
    // becomes a group, and its children are the entries whose parentId equals its id, in array
    // order. Example: {id1 p0, id2 p1, id3 p0} gives menuItems [1,3] and menuChildren [[2],[]]. An
    // entry whose parent is not itself top-level appears in no group.
    public void buildMenu() {
        for (int i = 0; i < AppHelper.menuItems.length; i++) {
            MenuEntry menuS = AppHelper.menuItems[i];
            ArrayList<MenuEntry> menuChild = new ArrayList();
            int id = menuS.getId();
            if (menuS.getParentId() == 0) {
                menuItems.add(menuS);
                for (int j = 0; j < AppHelper.menuItems.length; j++) {
                    if (id == AppHelper.menuItems[j].getParentId()) {
                        menuChild.add(AppHelper.menuItems[j]);
                    }
                }
                menuChildren.add(menuChild);
            }
        }
        // With both members and member_admin set to "1", account entries are appended. A
        // signed-out user gets one "log in" entry; a signed-in user gets "update profile" (type
        // 25) followed by "log out". openMenuItem tells log in from log out by comparing titles.
        if (AppHelper.getSetting(MainPage.this, "members").equals("1") && AppHelper.getSetting(MainPage.this, "member_admin").equals("1")) {
            MenuEntry menuS2 = new MenuEntry();
            menuS2.setIcon("8364170db6521b15762f870bbc716cbf.png");
            menuS2.setTypeId(0);
            menuS2.setId(0);
            menuS2.setParentId(0);
            if (prefs.getString("mail", "").equals("") || prefs.getString("password", "").equals("") || prefs.getInt("id", 0) == 0 || prefs.getString("active", "").equals("0")) {
                menuS2.setTitle(getResources().getString(R.string.log_in));
            } else {
                MenuEntry menuS3 = new MenuEntry();
                menuS3.setIcon(AppHelper.getSetting(MainPage.this, "register_icon"));
                menuS3.setTypeId(287654321);
                menuS3.setId(25);
                menuS3.setParentId(25);
                menuS3.setType(25);
                menuS3.setTitle(getResources().getString(R.string.update_profile));
                menuItems.add(menuS3);
                menuS2.setTitle(getResources().getString(R.string.log_out));

            }
            menuItems.add(menuS2);


        }
    }

    // Each icon is shown only when its settings are all "1"; the language icon needs lang to be
    // "3". Images are loaded for every icon, hidden ones included, from "menu/" plus the icon's
    // setting.
    public void updateActionIcons() {

        ImageView search = (ImageView) findViewById(R.id.search);
        if (AppHelper.getSetting(MainPage.this, "search_icon").equals("1")) {
            search.setVisibility(View.VISIBLE);
        } else {
            search.setVisibility(View.GONE);
        }
        ImageView languageIcon = (ImageView) findViewById(R.id.language);
        if (AppHelper.getSetting(MainPage.this, "lang").equals("3")) {
            languageIcon.setVisibility(View.VISIBLE);
        } else {
            languageIcon.setVisibility(View.GONE);
        }
        ImageView chatIcon = (ImageView) findViewById(R.id.chat);
        if (AppHelper.getSetting(MainPage.this, "chat_icon").equals("1") && AppHelper.getSetting(MainPage.this, "chat").equals("1") && AppHelper.getSetting(MainPage.this, "chat_admin").equals("1")) {
            chatIcon.setVisibility(View.VISIBLE);
        } else {
            chatIcon.setVisibility(View.GONE);
        }

        ImageView notificationIcon = (ImageView) findViewById(R.id.notification);
        if (AppHelper.getSetting(MainPage.this, "notification_icon").equals("1")) {
            notificationIcon.setVisibility(View.VISIBLE);
        } else {
            notificationIcon.setVisibility(View.GONE);
        }
        ImageView basketIcon = (ImageView) findViewById(R.id.basket);
        if (AppHelper.getSetting(MainPage.this, "carts").equals("1") && AppHelper.getSetting(MainPage.this, "cart_icon").equals("1") && AppHelper.getSetting(MainPage.this, "cart_admin").equals("1")) {
            basketIcon.setVisibility(View.VISIBLE);
            basketLayout.setVisibility(View.VISIBLE);
        } else {
            // Besides hiding the icon, cart_icon is recorded as "0" in AppHelper.cacheMap when
            // cart_admin is "0".
            if (AppHelper.getSetting(MainPage.this, "cart_admin").equals("0")) {
                AppHelper.cacheMap.put("cart_icon", "0");
            }
            basketIcon.setVisibility(View.GONE);
            basketLayout.setVisibility(View.GONE);
        }

        ImageView favouriteIcon = (ImageView) findViewById(R.id.favourite);
        if (AppHelper.getSetting(MainPage.this, "fav_icon").equals("1") && AppHelper.getSetting(MainPage.this, "fav_admin").equals("1")) {
            favouriteIcon.setVisibility(View.VISIBLE);
        } else {
            favouriteIcon.setVisibility(View.GONE);
        }
        ImageView companyLogo = (ImageView) findViewById(R.id.companyLogo);
        if (AppHelper.getSetting(MainPage.this, "logo_action").equals("1")) {
            companyLogo.setVisibility(View.VISIBLE);
        } else {
            companyLogo.setVisibility(View.GONE);
        }
        new AppHelper().loadImage(MainPage.this, favouriteIcon, "menu/" + AppHelper.getSetting(MainPage.this, "actionbar_fav_icon"));
        new AppHelper().loadImage(MainPage.this, languageIcon, "menu/" + AppHelper.getSetting(MainPage.this, "actionbar_language_icon"));
        new AppHelper().loadImage(MainPage.this, search, "menu/" + AppHelper.getSetting(MainPage.this, "actionbar_search_icon"));
        new AppHelper().loadImage(MainPage.this, basketIcon, "menu/" + AppHelper.getSetting(MainPage.this, "actionbar_cart_icon"));
        new AppHelper().loadImage(MainPage.this, notificationIcon, "menu/" + AppHelper.getSetting(MainPage.this, "actionbar_notification_icon"));
        new AppHelper().loadImage(MainPage.this, chatIcon, "menu/" + AppHelper.getSetting(MainPage.this, "actionbar_chat_icon"));

    }

    // If a required login is missing, checkMemberLogin shows the login page and nothing else
    // happens. Otherwise the entry's type picks the page. Types 0, 21, 22, 23 and 25 commit their
    // own transaction; the rest set navFragment, which gets typeId and styleType in its bundle. A
    // type not listed opens nothing.
    public void openMenuItem(MenuEntry menuS) {
        if (!checkMemberLogin()) {
            int type = menuS.getType();
            android.support.v4.app.Fragment navFragment = null;
            // Skipped when the top back stack entry already has this entry's name, e.g. title
            // "Offers" with id 7 gives "Offers,m7".
            if (!isCurrentPage(menuS.getTitle() + ",m" + menuS.getId())) {
                Bundle bundle = new Bundle();
                bundle.putInt("typeId", menuS.getTypeId());
                bundle.putInt("styleType", menuS.getStyleType());

                if (type == 0) {
                    // Type 0 covers both account entries from buildMenu; the title decides which.
                    if (menuS.getTitle().equals(MainPage.this.getResources().getString(R.string.log_out))) {
                        logOut();
                    } else {
                        getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new LoginFragment()).addToBackStack(MainPage.this.getResources().getString(R.string.log_in) + ",09li32").commit();
                        titleView.setText(getString(R.string.log_in));
                    }
                } else if (type == 1) {
                    navFragment = new ItemDetailsFragment();
                } else if (type == 2) {
                    navFragment = new PartnersFragment();
                } else if (type == 3) {
                    navFragment = new PartnersFragment();
                } else if (type == 4) {
                    navFragment = new ItemsFragment();

                } else if (type == 5) {
                    navFragment = new ItemDetailsFragment();
                } else if (type == 6) {
                    navFragment = new ItemDetailsFragment();
                    // Type 6 differs from types 1, 5 and 13 only by this flag.
                    bundle.putBoolean("haveBasket", true);
                } else if (type == 7) {
                    navFragment = new FaqFragment();
                } else if (type == 13) {
                    navFragment = new ItemDetailsFragment();
                } else if (type == 9) {
                    navFragment = new BranchesFragment();

                } else if (type == 10) {
                    navFragment = new NotificationsFragment();
                } else if (type == 12) {
                    navFragment = new ContactFragment();
                } else if (type == 8) {
                    navFragment = new RegisterFragment();
                } else if (type == 15) {
                    navFragment = new SearchFragment();
                } else if (type == 16) {
                    navFragment = new Chat();
                } else if (type == 17) {
                    navFragment = new OrdersFragment();
                } else if (type == 20) {
                    navFragment = new SaidAboutUsFragment();
                } else if (type == 21) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new BasketFragment()).addToBackStack(getResources().getString(R.string.basket) + ",30bs14").commit();
                    titleView.setText(getResources().getString(R.string.basket));
                } else if (type == 22) {
                    getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new FavouritesFragment()).addToBackStack(getResources().getString(R.string.favourite) + ",20fv04").commit();
                    titleView.setText(menuS.getTitle());
                } else if (type == 23) {
                    getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new HomeFragment()).addToBackStack(getResources().getString(R.string.main_page) + ",mm67mp11pp").commit();
                } else if (type == 25) {
                    UpdateProfileFragment updateProfileFragment = new UpdateProfileFragment();
                    Bundle bundle2 = new Bundle();
                    bundle2.putBoolean("update", true);
                    updateProfileFragment.setArguments(bundle2);
                    getSupportFragmentManager().beginTransaction().add(R.id.frame_container, updateProfileFragment).addToBackStack("update").commit();
                    titleView.setText(menuS.getTitle());
                }

                if (navFragment != null) {
                    navFragment.setArguments(bundle);
                    // The "title,m" + id name is what isCurrentPage compares against on the next
                    // tap of the same entry.
                    getSupportFragmentManager().beginTransaction().add(R.id.frame_container, navFragment).addToBackStack(menuS.getTitle() + ",m" + menuS.getId()).commit();
                    titleView.setText(menuS.getTitle());

                }
            }
        }

        // Runs on every path, including a blocked login or an already-current page, so
        // drawerLayout must be set.
        drawerLayout.closeDrawer(drawerList);
    }

    // "itemsCount" holds comma-separated integers that are summed, e.g. "2,1,3" shows 6. An empty
    // string splits into one empty piece, which is skipped, so the total is 0. A non-numeric piece
    // throws NumberFormatException, which every caller catches.
    public void updateItemCount() {
        SharedPreferences pre = getSharedPreferences("userItems", MODE_PRIVATE);
        String numbers = pre.getString("itemsCount", "");
        String[] nums = numbers.split("\\,");
        int total = 0;
        for (int i = 0; i < nums.length; i++) {
            if (nums[i].equals("")) continue; // an empty basket stores no counts
            total += Integer.parseInt(nums[i]);
        }
        itemCountView = (TextView) findViewById(R.id.itemCount);
        itemCountView.setText(total + "");
    }

    @Override
    public void onBackPressed() {
        // With one entry left, popping would leave frame_container empty, so the activity finishes
        // instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            try {
                finish();
            } catch (Exception e) {
            }
        } else {
            try {
                // The title comes from the entry just below the top, which super.onBackPressed is
                // about to reveal. Example: names ["Home,x", "Search,y"] set the title "Home". A
                // null name throws, and the error is ignored.
                String title = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 2).getName().split("\\,")[0];
                titleView.setText(title);
            } catch (Exception e) {
            }
        }
        super.onBackPressed();
    }

    public Boolean isCurrentPage(String fragName) {
        try {
            // Compares the full name of the top entry. With an empty stack, the index is -1 and
            // the lookup throws, giving false.
            if (getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals(fragName)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // notification_type, a string in the "bundle" extra, chooses the page. "25" opens chat. "1"
    // and "3" open item details, with typeId parsed from target_id. "2" with int type 1 opens
    // chat. Anything else shows a NotificationFragment. target_id and id must be numeric strings;
    // a parse error goes up to initialize's catch.
    public void handleNotificationIntent(Intent i) {
        Bundle bundle = i.getBundleExtra("bundle");
        android.support.v4.app.Fragment navFragment = null;
        if (bundle.getString("notification_type").equals("25")) {
            navFragment = new Chat();
            navFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.frame_container, navFragment).addToBackStack("" + "," + "m" + 1243).commit();
        } else {
            if (bundle.getString("notification_type").equals("1")) {
                navFragment = new ItemDetailsFragment();
                bundle.putInt("typeId", Integer.parseInt(bundle.getString("target_id")));
            } else if (bundle.getString("notification_type").equals("3")) {
                navFragment = new ItemDetailsFragment();
                bundle.putInt("typeId", Integer.parseInt(bundle.getString("target_id")));
            } else if (bundle.getString("notification_type").equals("2")) {
                if (bundle.getInt("type") == 1) {
                    getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new Chat()).addToBackStack(getResources().getString(R.string.chat) + ",67mp11").commit();

                }
            } else {
                navFragment = new NotificationFragment();
                // The notification page reads the "video" key, so the value of "youtube" is copied
                // into it.
                bundle.putString("video", bundle.getString("youtube"));
                navFragment.setArguments(bundle);
            }
            if (navFragment != null) {
                String title = bundle.getString("title");
                navFragment.setArguments(bundle);
                // The entry name joins the title with the notification's numeric id, in the same
                // "title,m" + id form the menu uses.
                getSupportFragmentManager().beginTransaction().add(R.id.frame_container, navFragment).addToBackStack(title + "," + "m" + Integer.parseInt(bundle.getString("id"))).commit();
                titleView.setText(title);

            }
        }
    }

    @Override
    public Resources getResources() {

        // Wrapped once and reused. Context.getString also goes through getResources, so those
        // lookups get the wrapper too.
        if (resourcesWrapper == null) {
            resourcesWrapper = new ThemedResources(super.getResources());
        }
        return resourcesWrapper;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the transition animation when this screen goes to the background.
        overridePendingTransition(0, 0);
    }

    public void changeLanguage(String lang) {
        // Changes the JVM default locale and the application context's configuration. The activity
        // is not recreated, so views already inflated keep their text.
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());
    }

    // Returns true when it has redirected to login, and callers then go no further. The check
    // applies only when member_app is "1", and uses the same complete-login test as chat.
    public Boolean checkMemberLogin() {
        if (AppHelper.getSetting(MainPage.this, "member_app").equals("1")) {
            if (prefs.getString("mail", "").equals("") || prefs.getString("password", "").equals("") || prefs.getInt("id", 0) == 0 || prefs.getString("active", "").equals("0")) {
                // The top entry is popped before LoginFragment is added, so Back from login does
                // not return to the page that required it.
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new LoginFragment()).addToBackStack(this.getResources().getString(R.string.log_in) + ",09li32").commit();
                titleView.setText(getString(R.string.log_in));
                return true;
            }
        }
        return false;
    }

    public void logOut(View view) {
        logOut();
    }

    // Clears every stored login field and sets active to "0", so each login test in this class
    // then fails. The whole app then restarts from the splash screen.
    public void logOut() {
        SharedPreferences.Editor editor = getSharedPreferences("userSetting", 0).edit();
        editor.putInt("id", 0);
        editor.putString("mail", "");
        editor.putString("password", "");
        editor.putString("active", "0");
        editor.putString("phone", "");
        editor.putString("image", "");
        editor.putString("googleId", "");
        editor.putBoolean("login", false);
        editor.commit();
        finishAffinity();
        Alerts.openActivity(MainPage.this, SplashScreen.class);
    }

    @Override
    protected void onDestroy() {
        // Resets the global flag that initialize set to true; the flag is shared by all instances,
        // not kept per instance.
        AppHelper.isConnected = false;
        super.onDestroy();
    }

    // The order matters. Shared statics and prefs are set first, then view references, then the
    // menu tree, drawer and icons, then the basket count, and last the first page. Failures in
    // each try block are swallowed, so a later step can run with state an earlier block never set.
    public void initialize() {
        ApiRequest.context = this;
        BranchMapFragment.rootView = null;
        BranchFragment.branchView = null;
        try {
            Validator.themeColor = AppHelper.primaryColor;
            LikeButton.themeColor = AppHelper.primaryColor;
            AppHelper.currency = AppHelper.getSetting(MainPage.this, "currency_" + AppHelper.defaultLanguage);
            // prefs is assigned inside this try after the currency lookup; if anything before it
            // throws, prefs stays null.
            prefs = getSharedPreferences("userSetting", 0);
            AppHelper.isConnected = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // update the statusbar color
                window.setStatusBarColor(AppHelper.darkenColor(Color.parseColor(AppHelper.primaryColor), 3.0F));
                window.setNavigationBarColor(AppHelper.darkenColor(Color.parseColor(AppHelper.primaryColor), 3.0F));
            }
        } catch (Exception e) {
        }
        itemCountView = (TextView) findViewById(R.id.itemCount);
        titleView = (TextView) findViewById(R.id.title);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getBaseContext()));
        basketLayout = (RelativeLayout) findViewById(R.id.basketLayout);
        ApiRequest.url = AppHelper.baseUrl + "web_service/go.php";
        Chat.isForeground = false;
        // Fresh lists on every initialize, so buildMenu never adds to entries from an earlier run.
        menuItems = new ArrayList<MenuEntry>();
        menuChildren = new ArrayList<Object>();
        // One try covers all three steps, so a failure in buildMenu skips setupDrawer and
        // updateActionIcons.
        try {
            buildMenu();
            setupDrawer();
            updateActionIcons();
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            updateItemCount();
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // goPage marks launches from this class: pageType 1 and 2 open item details from the
            // bundle, 5 opens chat, 6 opens item details, and anything else, such as openPage's 3,
            // opens a menu entry. hasBundle marks a notification launch. Any other launch shows
            // the home page, or the approval page for an inactive member.
            if (getIntent().getBooleanExtra("goPage", false)) {
                if (getIntent().getIntExtra("pageType", 0) == 1) {
                    ItemDetailsFragment fragment1 = new ItemDetailsFragment();
                    fragment1.setArguments(getIntent().getBundleExtra("bundle"));
                    getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment1).addToBackStack(getIntent().getBundleExtra("bundle").getString("title") + ",i" + getIntent().getBundleExtra("bundle").getInt("id")).commit();
                    titleView.setText(getIntent().getBundleExtra("bundle").getString("title"));
                } else if (getIntent().getIntExtra("pageType", 0) == 2) {
                    ItemDetailsFragment fragment1 = new ItemDetailsFragment();
                    fragment1.setArguments(getIntent().getBundleExtra("bundle"));
                    getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment1).addToBackStack(getIntent().getBundleExtra("bundle").getString("title") + ",i" + getIntent().getBundleExtra("bundle").getInt("id")).commit();
                    titleView.setText(getIntent().getBundleExtra("bundle").getString("title"));

                } else if (getIntent().getIntExtra("pageType", 0) == 5) {
                    Chat chat = new Chat();
                    chat.setArguments(getIntent().getBundleExtra("bundle"));
                    getSupportFragmentManager().beginTransaction().add(R.id.frame_container, chat).addToBackStack(getResources().getString(R.string.chat) + ",67mp11").commit();
                } else if (getIntent().getIntExtra("pageType", 0) == 6) {
                    ItemDetailsFragment fragment1 = new ItemDetailsFragment();
                    fragment1.setArguments(getIntent().getBundleExtra("bundle"));
                    // getTag() is still null before the commit, so the entry is named
                    // "fdsafSD,mnull".
                    getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment1).addToBackStack("fdsafSD" + "," + "m" + fragment1.getTag()).commit();

                } else {
                    // notSub is set by openPage for childless groups; otherwise the adapter
                    // resolves the group and child positions to an entry.
                    if (getIntent().getBooleanExtra("notSub", false)) {
                        openMenuItem(menuItems.get(getIntent().getIntExtra("groupPosition", 0)));
                    } else {
                        openMenuItem((MenuEntry) drawerAdapter.
                                getChild(getIntent().getIntExtra("groupPosition", 0), getIntent().getIntExtra("childPosition", 0)));
                    }
                }


            } else if (getIntent().getBooleanExtra("hasBundle", false)) {
                handleNotificationIntent(getIntent());
            } else {
                if (AppHelper.getSetting(MainPage.this, "member_admin").equals("1")) {
                    // fragmentType 2 with isActive false shows the awaiting-approval page instead
                    // of home.
                    if (getIntent().getIntExtra("fragmentType", 0) == 2) {
                        if (getIntent().getBooleanExtra("isActive", false)) {
                            getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new HomeFragment()).addToBackStack(getResources().getString(R.string.main_page) + ",mm67mp11pp").commit();
                        } else {
                            getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new AwaitingApprovalFragment()).addToBackStack(getResources().getString(R.string.accept) + ",ra67mp11ss").commit();
                        }

                    } else {
                        getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new HomeFragment()).addToBackStack(getResources().getString(R.string.main_page) + ",mm67mp11pp").commit();
                        titleView.setText(getString(R.string.main_page));
                    }
                } else {
                    getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new HomeFragment()).addToBackStack(getResources().getString(R.string.main_page) + ",mm67mp11pp").commit();
                }
            }
        } catch (Exception r) {
            r.getStackTrace();
        }

    }


}
