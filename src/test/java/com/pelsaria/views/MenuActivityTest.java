/*
 * Exercises the side menu of the main screen: each entry showing its page and title, Back with the
 * menu open, with a download flagged or with neither, and the contents of the find, help and about
 * pages. The menu field and start, open and text come from MenuPageTest. show wraps them to open
 * the menu, tap an entry and return the fragment held under the tag fragment. exits turns
 * System.exit into an exception for the span of one action, so leaving the app can be asserted.
 */
package com.pelsaria.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelsaria.R;
import com.pelsaria.fragments.AboutFragment;
import com.pelsaria.fragments.FileFragment;
import com.pelsaria.fragments.FindFragment;
import com.pelsaria.fragments.HelpFragment;
import com.pelsaria.fragments.MenuPageTest;
import com.pelsaria.fragments.MessageFragment;
import com.pelsaria.fragments.MyCenterFragment;
import com.pelsaria.fragments.ProducesFragment;
import com.pelsaria.fragments.SettingsFragment;
import com.pelsaria.tools.Constants;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MenuActivityTest extends MenuPageTest {

    // taps a menu entry (0: the account header) and returns the page it shows
    private Fragment show(int title) throws Exception {
        // The menu must be open before the entry is tapped and closed afterwards.
        menu.findViewById(R.id.title_bar_left_menu).performClick();
        assertTrue(menu.getResideMenu().isOpened());
        open(title);
        assertFalse(menu.getResideMenu().isOpened());
        return menu.getSupportFragmentManager().findFragmentByTag("fragment");
    }

    private String title() {
        return text(R.id.nav_tittle);
    }

    @Test
    public void eachMenuItemShowsItsPage() throws Exception {
        start();
        // The devices list is the first page after start.
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("fragment") instanceof FileFragment);
        ResideMenu rm = menu.getResideMenu();
        Class<?>[] pages = {FileFragment.class, ProducesFragment.class, FindFragment.class, MessageFragment.class,
                SettingsFragment.class, HelpFragment.class, AboutFragment.class};
        int[] titles = {R.string.devices_list, R.string.products, R.string.find, R.string.message, R.string.setting,
                R.string.help, R.string.about};
        // The menu holds one item per listed page, seven in all, and its header shows the
        // logged-in phone.
        assertEquals(pages.length, items(rm, new ArrayList<View>()).size());
        assertEquals(PHONE, rm.tv.getText().toString());
        // Entry 0 is the account header, which shows the account centre.
        assertTrue(show(0) instanceof MyCenterFragment);
        assertEquals(context.getString(R.string.account_manage), title());
        // Pages are visited from about back to the devices list, each giving its fragment class
        // and its title.
        for (int i = pages.length - 1; i >= 0; i--) {
            assertEquals(pages[i], show(titles[i]).getClass());
            assertEquals(context.getString(titles[i]), title());
        }
    }

    @Test
    public void backClosesMenuThenSecondBackWithinTwoSecondsLeaves() throws Exception {
        start();
        ShadowToast.reset();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        menu.findViewById(R.id.title_bar_left_menu).performClick();
        // With the menu open, Back is consumed by closing the menu, and no toast appears.
        assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(menu.getResideMenu().isOpened());
        assertNull(toast());
        // The first Back with the menu closed only asks for a second press.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(context.getString(R.string.double_key_back), toast());
        // This static flag is shared with the app; while it is 1, Back shows the exit_method
        // dialog.
        Constants.IS_DOWNLOADING = 1;
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.exit_method), shadowOf(ask).getTitle().toString());
        // The negative button closes the dialog and keeps the screen.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(menu.isFinishing());
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        exits(() -> {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        });
        // The flag goes back to 0 so later presses and other tests take the normal path; a fresh
        // screen is launched because the old one finished.
        Constants.IS_DOWNLOADING = 0;
        menu = launch(MenuActivity.class, null);
        ShadowToast.reset();
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(context.getString(R.string.double_key_back), toast());
        // A second Back right after the first leaves with status 0, and go_update stays at 0.
        exits(() -> menu.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("0", String.valueOf(context.getSharedPreferences("pelsaria", Context.MODE_PRIVATE).getAll().get("go_update")));
    }

    /**
     * Runs r under a security manager that throws on exit with the status in its message. A
     * missing exit fails, because fail throws an AssertionError, which the RuntimeException catch
     * does not take. The previous manager is restored in finally, and the screen must be
     * finishing.
     */
    private void exits(Runnable r) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission lets the test keep running under this manager.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            r.run();
            fail("no exit");
        } catch (RuntimeException e) {
            // The exit exception may arrive wrapped, so the cause chain is walked down to it.
            Throwable t = e;
            while (!(t instanceof SecurityException)) t = t.getCause();
            assertEquals("exit 0", t.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        assertTrue(menu.isFinishing());
    }

    @Test
    public void findHelpAndAboutPages() throws Exception {
        start();
        View find = show(R.string.find).getView();
        // The find page loads the site URL from resources.
        assertEquals(context.getString(R.string.pelsaria_url),
                shadowOf((WebView) find.findViewById(R.id.webview)).getLastLoadedUrl());
        // the app is left and taken up again: the page that the pause blanked loads again
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.pelsaria_url),
                shadowOf((WebView) find.findViewById(R.id.webview)).getLastLoadedUrl());
        View help = show(R.string.help).getView();
        // Leaving the find page for help blanks its web view.
        assertEquals("about:blank", shadowOf((WebView) find.findViewById(R.id.webview)).getLastLoadedUrl());
        ExpandableListView list = (ExpandableListView) help.findViewById(R.id.expandlist);
        String[] groups = {context.getString(R.string.What_is_Remote_mode), context.getString(R.string.How_to_setting_Romete_mode)};
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        for (int g = 0; g < 2; g++) {
            // Both groups start expanded, each with two children; the second child of each is
            // Help_document_two.
            assertTrue(list.isGroupExpanded(g));
            assertEquals(groups[g], text(list.getExpandableListAdapter().getGroupView(g, true, null, list), R.id.textGroup));
            assertEquals(2, list.getExpandableListAdapter().getChildrenCount(g));
            assertEquals(context.getString(R.string.Help_document_two),
                    text(list.getExpandableListAdapter().getChildView(g, 1, true, null, list), R.id.textChild));
        }
        WebView online = (WebView) help.findViewById(R.id.webview);
        // The online tab loads the help URL and shows the web view while the list is INVISIBLE;
        // the normal tab shows the list again.
        help.findViewById(R.id.help_online).performClick();
        assertEquals(context.getString(R.string.pelsaria_help_url), shadowOf(online).getLastLoadedUrl());
        assertEquals(View.VISIBLE, online.getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());
        help.findViewById(R.id.help_normal).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        View about = show(R.string.about).getView();
        assertEquals(context.getString(R.string.about), title());
        // The about page's second child view shows the app name.
        assertEquals(context.getString(R.string.app_name), ((TextView) ((ViewGroup) about).getChildAt(1)).getText().toString());
    }
}
