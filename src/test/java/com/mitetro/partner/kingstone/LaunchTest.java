/*
 * Checks what a launch does. The first page carries a newly issued token, tab changes load a page
 * or hand off to the browser, and push extras open the promo dialog. A non-exempt app is sent to
 * the battery settings request and warned by toast on its next resume.
 */
package com.mitetro.partner.kingstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Launch, tab switch, push promo, battery prompt.
public class LaunchTest extends AppTest {
    @Test
    public void launchLoadsNewsWithNewToken() throws Exception {
        MainActivity app = this.<MainActivity>start(launcher()).get();
        assertFalse(token().isEmpty());
        // The first page gets update=true and the token as dk, so the token is stored before that
        // load.
        assertEquals(NEWS + "&update=true&dk=" + token(), loaded(app));
    }

    @Test
    public void tabsLoadTheirPageAndCartOpensBrowser() throws Exception {
        MainActivity app = this.<MainActivity>start(launcher()).get();
        // Drops anything the launch started, so the next activity read comes from the tab change.
        shadowOf(app).clearNextStartedActivities();
        app.tabHost.setCurrentTab(1);
        assertEquals("https://www.kingstone.com.tw/mobile/gangway.asp?un=search&fr=a&dk=" + token(), loaded(app));

        // Tab 4 starts a browser view intent instead and leaves the web view on the search page.
        app.tabHost.setCurrentTab(4);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.kingstone.com.tw/mobile/gangway.asp?un=index&fr=a", browser.getDataString());
        assertTrue(loaded(app).contains("un=search"));
    }

    @Test
    public void pushMessageOpensPromo() throws Exception {
        Intent launch = launcher().putExtra("msg", "全館79折").putExtra("myalert", "週年慶");
        MainActivity app = this.<MainActivity>start(launch).get();
        Intent promo = shadowOf(app).getNextStartedActivity();
        assertEquals(PromoMessageActivity.class.getName(), promo.getComponent().getClassName());

        // The promo intent is started by hand, because Robolectric records started activities
        // without running them.
        PromoMessageActivity shown = this.<PromoMessageActivity>start(promo).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("週年慶", shadowOf(dialog).getTitle());
        assertEquals("全館79折", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's dismiss and finish run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void restrictedAppIsAskedThenWarned() throws Exception {
        setExempt(false);
        ActivityController<MainActivity> controller = start(launcher());
        Intent request = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals(Uri.parse("package:com.mitetro.partner.kingstone"), request.getData());

        // Pausing and resuming imitates the return from the settings screen; still restricted, the
        // app shows a toast instead of asking again.
        controller.pause().resume();
        assertEquals("限制背景運作，可能會延遲或收到不到通知", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exemptAppIsNotAsked() throws Exception {
        ActivityController<MainActivity> controller = start(launcher());
        // When exempt, nothing is started and the resume brings no toast.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause().resume();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
