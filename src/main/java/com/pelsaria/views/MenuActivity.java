/*
 * Hosts the app's main screen: a ResideMenu side drawer whose items swap one fragment at a time
 * into the main content area. onCreate builds the menu, opens or clears the shared static
 * database, starts PushMsgService, and then shows either the products page (when launched with
 * extras) or the file page. Each menu click resets every item's highlight, marks the chosen one
 * and replaces the fragment, and the last fragment shown is kept in a static field that other code
 * reads through getfragment(). Other classes drive the loading, scan-progress and delete overlays
 * by posting messages to myHandler. The back key goes first to the products fragment, then closes
 * the menu, then needs a second press within two seconds to exit.
 */
package com.pelsaria.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;
import com.pelsaria.R;
import com.pelsaria.bean.Bill;
import com.pelsaria.bean.Device;
import com.pelsaria.bean.File;
import com.pelsaria.bean.Product;
import com.pelsaria.bean.Receiver;
import com.pelsaria.fragments.AboutFragment;
import com.pelsaria.fragments.FileFragment;
import com.pelsaria.fragments.FindFragment;
import com.pelsaria.fragments.HelpFragment;
import com.pelsaria.fragments.MessageFragment;
import com.pelsaria.fragments.MyCenterFragment;
import com.pelsaria.fragments.ProducesFragment;
import com.pelsaria.fragments.SettingsFragment;
import com.pelsaria.receiverServer.DownloadService;
import com.pelsaria.receiverServer.PushMsgService;
import com.pelsaria.tools.Constants;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.MyApplication;
import com.pelsaria.tools.PackUtils;

public class MenuActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag used only by the exit paths that stop DownloadService.
     */
    private static final String TAG = MenuActivity.class.getName();

    private ResideMenu resideMenu;

    /**
     * Static so getfragment() can hand the current fragment to code that has no reference to this
     * activity; changeFragment sets it and onDestroy clears it.
     */
    private static Fragment fragment;
    private ResideMenuItem itemFile;

    private ResideMenuItem itemProduces;
    private ResideMenuItem itemFind;
    private ResideMenuItem itemAbout;
    private ResideMenuItem itemMessage;
    private ResideMenuItem itemSettings;
    private ResideMenuItem itemHelp;
    /**
     * Shared by every instance and by other classes; initDb creates it only once per process, so
     * later activity instances reuse the same handle.
     */
    public static DbUtils db;
    private TextView itemPersonal;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 at start, so the
     * first press always shows the toast.
     */
    private long mExitTime;// 用于返回键退出
    /**
     * Message codes handled by myHandler; they are public so that fragments and helpers can post
     * them.
     */
    public static final int SHOW_LOADING = 17;
    public static final int DISMISS_LOADING = 18;
    public static final int SCAN_ING = 19;
    public static final int SHOW_DELETE = 20;
    public static final int DISMISS_DELETE = 21;
    private View loadView;
    private TextView tvTips;
    private LinearLayout llprogress;
    /**
     * Selects which fragment gets the first chance at the back key; only the value "itemProduces"
     * is tested, and nothing in this class sets it back.
     */
    private String itemFragment = "itemHome";
    /**
     * The products fragment currently in use, kept so onKeyDown can call its onKeyDown().
     */
    private ProducesFragment produces;
    @SuppressLint("HandlerLeak")
    public Handler myHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_LOADING:
                    tvTips.setText(getString(R.string.loading));
                    loadView.setVisibility(View.VISIBLE);
                    break;
                case DISMISS_LOADING:
                    loadView.setVisibility(View.GONE);
                    tvTips.setText(getString(R.string.loading));
                    break;
                case SHOW_DELETE:
                    llprogress.setVisibility(View.VISIBLE);
                    break;
                case DISMISS_DELETE:
                    llprogress.setVisibility(View.GONE);
                    break;
                case SCAN_ING:
                    // SCAN_ING carries the progress in arg1, so a message with arg1 = 40 shows the
                    // searching text followed by "(40 %)"; the overlay's visibility is left
                    // unchanged.
                    tvTips.setText(getString(R.string.network_segment_searching) + "(" + msg.arg1 + " %" + ")");
                    break;
            }
        }

        ;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_main);
        setUpMenu();
        initDb();
        startService(new Intent(this, PushMsgService.class));
        // Any extras at all, whatever they contain, open the products page in place of the default
        // file page.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            itemFragment = "itemProduces";
            produces = new ProducesFragment();
            changeFragment(produces);
            return;
        }
        // On recreation the fragment manager restores the previous fragment by itself, so a new
        // FileFragment is added only on a fresh start.
        if (savedInstanceState == null)
            changeFragment(new FileFragment());
    }

    private void setUpMenu() {
        // The three overlay views are looked up here because myHandler writes to them and must not
        // run before this method.
        loadView = findViewById(R.id.progress);
        tvTips = (TextView) findViewById(R.id.loading);
        llprogress = (LinearLayout) findViewById(R.id.delprogress);
        resideMenu = new ResideMenu(this);
        resideMenu.attachToActivity(this);
        resideMenu.setMenuListener(menuListener);
        resideMenu.setBackground(R.drawable.menu_bg);
        resideMenu.setScaleValue(0.5f);

        itemFile = new ResideMenuItem(this, R.drawable.icon_list, getString(R.string.devices_list));
        itemFile.setBackgroundResource(R.drawable.menu_select);
        itemProduces = new ResideMenuItem(this, R.drawable.product, getString(R.string.products));
        // The find and help items exist only when PackUtils reports this particular build type;
        // otherwise itemFind and itemHelp stay null, and every later use of them is guarded by the
        // same check.
        if (("pelsaria").equals(PackUtils.getPackProperties())) {
            itemFind = new ResideMenuItem(this, R.drawable.find, getString(R.string.find));
        }
        itemMessage = new ResideMenuItem(this, R.drawable.icon_message, getString(R.string.message));
        itemSettings = new ResideMenuItem(this, R.drawable.icon_setting, getString(R.string.setting));
        if (("pelsaria").equals(PackUtils.getPackProperties()))
            itemHelp = new ResideMenuItem(this, R.drawable.icon_faq, getString(R.string.help));
        itemAbout = new ResideMenuItem(this, R.drawable.icon_about, getString(R.string.about));
        itemFile.setOnClickListener(this);
        itemProduces.setOnClickListener(this);
        itemMessage.setOnClickListener(this);
        itemSettings.setOnClickListener(this);
        if (("pelsaria").equals(PackUtils.getPackProperties())) {
            itemFind.setOnClickListener(this);
            itemHelp.setOnClickListener(this);
        }
        itemAbout.setOnClickListener(this);
        // The order of addMenuItem calls sets the order of the items in the left drawer.
        resideMenu.addMenuItem(itemFile, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(itemProduces, ResideMenu.DIRECTION_LEFT);
        if (("pelsaria").equals(PackUtils.getPackProperties())) {
            resideMenu.addMenuItem(itemFind, ResideMenu.DIRECTION_LEFT);
        }
        resideMenu.addMenuItem(itemMessage, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(itemSettings, ResideMenu.DIRECTION_LEFT);
        if (("pelsaria").equals(PackUtils.getPackProperties()))
            resideMenu.addMenuItem(itemHelp, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(itemAbout, ResideMenu.DIRECTION_LEFT);

        // The menu opens only from the left, by swipe or through the title-bar button below.
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);
        String nickname = LocalInfoUtil.getValueFromSP(this, "pelsaria", "nick_name");
        // The personal header shows the saved nickname, or the stored phone number when no
        // nickname is saved; clicking it opens MyCenterFragment.
        itemPersonal = resideMenu.tv;
        if (TextUtils.isEmpty(nickname)) {
            nickname = LocalInfoUtil.getValueFromSP(this, "pelsaria", "phone_num");
        }
        itemPersonal.setText(nickname);
        itemPersonal.setOnClickListener(this);
        findViewById(R.id.title_bar_left_menu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
            }
        });

    }

    /**
     * Creates the shared DbUtils on first use with transactions and debug output on, and marks the
     * "lan" preference as "0". When the handle already exists, an empty or missing "lan" value
     * wipes every row of the five cached tables (Device, File, Bill, Receiver, Product); a
     * DbException only gets its stack trace printed, and the activity goes on starting.
     */
    private void initDb() {
        if (db == null) {
            db = DbUtils.create(getApplicationContext(), "wk.db");
            db.configAllowTransaction(true);
            db.configDebug(true);
            LocalInfoUtil.saveValue(this, "pelsaria", "lan", "0");
        } else {
            try {
                String islan = LocalInfoUtil.getValueFromSP(this, "pelsaria", "lan");
                Log.d(MenuActivity.class.getName(), islan);
                if (islan == null || islan.equals("")) {
                    db.deleteAll(Device.class);
                    db.deleteAll(File.class);
                    db.deleteAll(Bill.class);
                    db.deleteAll(Receiver.class);
                    db.deleteAll(Product.class);
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both callbacks are empty; the listener exists only because setUpMenu registers one.
     */
    private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
        @Override
        public void openMenu() {
        }

        @Override
        public void closeMenu() {
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch on the activity goes through ResideMenu first, so the drawer can follow
        // swipes over any fragment.
        return resideMenu.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        // Clearing all highlights first means only the clicked item stays marked; the personal
        // header has no highlight, so after clicking it no item is marked.
        initMenuItemBg();
        if (v == itemFile) {
            itemFile.setBackgroundResource(R.drawable.menu_select);
            changeFragment(new FileFragment());
        } else if (v == itemAbout) {
            itemAbout.setBackgroundResource(R.drawable.menu_select);
            changeFragment(new AboutFragment());
        } else if (v == itemFind) {
            itemFind.setBackgroundResource(R.drawable.menu_select);
            changeFragment(new FindFragment());
        } else if (v == itemSettings) {
            itemSettings.setBackgroundResource(R.drawable.menu_select);
            changeFragment(new SettingsFragment());
        } else if (v == itemHelp) {
            itemHelp.setBackgroundResource(R.drawable.menu_select);
            changeFragment(new HelpFragment());
        } else if (v == itemMessage) {
            itemMessage.setBackgroundResource(R.drawable.menu_select);
            changeFragment(new MessageFragment());
        } else if (v == itemPersonal) {
            changeFragment(new MyCenterFragment());
        } else if (v == itemProduces) {
            itemProduces.setBackgroundResource(R.drawable.menu_select);
            // Choosing products resets the back-key target to a new ProducesFragment, the same way
            // onCreate does when launched with extras.
            itemFragment = "itemProduces";
            produces = new ProducesFragment();
            changeFragment(produces);
        }

        // The menu closes after every click, including clicks that match no item.
        closeMenu();
    }

    private void initMenuItemBg() {
        itemFile.setBackgroundResource(android.R.color.transparent);

        itemProduces.setBackgroundResource(android.R.color.transparent);
        itemSettings.setBackgroundResource(android.R.color.transparent);
        itemMessage.setBackgroundResource(android.R.color.transparent);
        // Same build check as in setUpMenu, so itemFind and itemHelp are touched only when they
        // were created.
        if (("pelsaria").equals(PackUtils.getPackProperties())) {
            itemFind.setBackgroundResource(android.R.color.transparent);
            itemHelp.setBackgroundResource(android.R.color.transparent);
        }
        itemAbout.setBackgroundResource(android.R.color.transparent);
    }

    /**
     * Replaces whatever sits in main_fragment with targetFragment under the tag "fragment" and a
     * fade transition. Before that it clears the menu's ignored-view list and hides the
     * cancel-delete control, so a fragment that set either up does not leave it active for the
     * next one. commit() is asynchronous, so the new fragment's views do not exist yet when this
     * method returns.
     */
    private void changeFragment(Fragment targetFragment) {
        fragment = targetFragment;
        resideMenu.clearIgnoredViewList();
        resideMenu.findViewById(R.id.cancle_delete).setVisibility(View.GONE);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_fragment, targetFragment, "fragment")
                .setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    public ResideMenu getResideMenu() {
        return resideMenu;
    }

    public void closeMenu() {
        resideMenu.closeMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back-key handling always returns true, so the default behaviour never finishes the
        // activity; exiting happens only through the explicit paths below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean canback = false;

            // When the products fragment reports that it handled the key (returns true), nothing
            // else happens on this press.
            if (("itemProduces").equals(itemFragment)) {
                canback = produces.onKeyDown();
            }

            if (!canback) {
                if (resideMenu.isOpened()) {
                    resideMenu.closeMenu();
                } else {
                    // Double-press rule: a first press at t = 10000 ms shows the toast and stores
                    // 10000; a second press at 11500 ms is 1500 ms later, which is not more than
                    // 2000, so the exit path runs, while a press at 12500 ms would only show the
                    // toast again.
                    if (System.currentTimeMillis() - mExitTime > 2000) {
                        Toast.makeText(this, getString(R.string.double_key_back),
                                Toast.LENGTH_SHORT).show();
                        Toast.makeText(this, getString(R.string.double_key_back),
                                Toast.LENGTH_SHORT).show();
                        mExitTime = System.currentTimeMillis();
                    } else {
                        System.out.println("结束");
                        // While a download is flagged as running, the exit waits for confirmation
                        // in a dialog; otherwise it exits at once by the same steps.
                        if (Constants.IS_DOWNLOADING == 1) {
                            AlertDialog.Builder build = new AlertDialog.Builder(new ContextThemeWrapper(
                                    MenuActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                            build.setTitle(getString(R.string.exit_method));
                            build.setMessage(getString(R.string.exit_method_content));
                            build.setPositiveButton(getString(R.string.sure),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Stops DownloadService only if it is still registered
                                            // as running, then ends the whole process with
                                            // System.exit(0), which also kills the pushed-message
                                            // service started in onCreate.
                                            if (MyApplication.isServiceWork(MenuActivity.this,
                                                    DownloadService.class.getName())) {
                                                Log.e(TAG, "DownloadService在运行，马上进行关闭");
                                                stopService(new Intent(MenuActivity.this,
                                                        DownloadService.class));
                                            }
                                            onDestroy();
                                            finish();
                                            System.exit(0);
                                        }
                                    });
                            build.setNegativeButton(getString(R.string.cancle),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                            build.show();
                        } else {
                            if (MyApplication.isServiceWork(MenuActivity.this,
                                    DownloadService.class.getName())) {
                                Log.e(TAG, "DownloadService在运行，马上进行关闭");
                                stopService(new Intent(MenuActivity.this,
                                        DownloadService.class));
                            }
                            onDestroy();
                            finish();
                            System.exit(0);
                        }
                    }
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Resets the "go_update" preference to 0 and drops the static fragment reference, so
        // getfragment() returns null once the activity is gone.
        LocalInfoUtil.saveValue(this, "pelsaria", "go_update", 0);
        fragment = null;
        super.onDestroy();
        Log.d("MenuActivity=", "onDestroy()");
    }

    public static Fragment getfragment() {
        return fragment;
    }
}
