/*
 * Calls the web view client and activity callbacks of a started MainActivity directly and checks
 * where each leads. Links go to other apps or load in place with a Previous cookie. A payment link
 * is redirected by the installed messaging app's version. The store page gets the position added,
 * and location problems are toasted. Back keeps the tab bar in step with history, and activity
 * results pick a tab or a URL. Share links, load errors, certificate errors and mixed content are
 * covered too.
 */
package com.mitetro.partner.kingstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Link routing, store locator, back key, activity results, page callbacks.
public class WebViewJobsTest extends AppTest {
    static final String STORE = "https://www.kingstone.com.tw/mobile/store_index.asp";
    static final String LINE_PAY = "https://web-pay.line.me/web/payment/wait?transactionReserveId=R123&locale=zh_TW";

    MainActivity app;
    WebViewClient client;

    /**
     * Clearing started activities means opened() sees only what the test itself sets off.
     */
    void startApp() throws Exception {
        app = this.<MainActivity>start(launcher()).get();
        client = shadowOf(app.webView).getWebViewClient();
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Pops the next started activity, so each call uses one up; null means nothing was opened.
     */
    String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /**
     * Installing under the same package name again replaces the versionCode, which the second half
     * of the payment test relies on.
     */
    void installLine(int versionCode) {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.versionCode = versionCode;
        shadowOf(context.getPackageManager()).installPackage(line);
    }

    @Test
    public void linksOpenOutsideOrLoadWithPreviousCookie() throws Exception {
        startApp();
        String product = "https://www.kingstone.com.tw/mobile/product.asp?id=2018710155418";
        // True means the app handled the link itself, here by starting a viewer for it.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, product));
        assertEquals(product, opened());

        assertTrue(client.shouldOverrideUrlLoading(app.webView, "https://line.naver.jp/R/msg/text/?hello"));
        assertEquals("https://line.naver.jp/R/msg/text/?hello", opened());
        // A LINE link that is no intent URI opens nothing
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "https://line.naver.jp/R/#Intent;x;end"));
        assertNull(opened());

        String page = "https://www.kingstone.com.tw/mobile/app_search.asp";
        // Read before the load, because the cookie must carry the value from before this page.
        String previous = MainActivity.previousUrl;
        assertFalse(client.shouldOverrideUrlLoading(app.webView, page));
        assertEquals(page, loaded(app));
        // The browser trims the blanks around the cookie's name and value
        assertEquals("Previous=" + previous, CookieManager.getInstance().getCookie(".kingstone.com.tw").replace(" ", ""));
    }

    @Test
    public void linePayGoesToTheLineAppFromVersion230() throws Exception {
        startApp();
        installLine(230);
        assertTrue(client.shouldOverrideUrlLoading(app.webView, LINE_PAY));
        assertEquals("line://pay/payment/R123", opened());

        installLine(229);
        assertFalse(client.shouldOverrideUrlLoading(app.webView, LINE_PAY));
        assertNull(opened());
    }

    @Test
    public void storeLocatorAddsThePosition() throws Exception {
        startApp();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.04);
        here.setLongitude(121.51);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Idling delivers the simulated fix on the main thread before the store page starts.
        shadowOf(Looper.getMainLooper()).idle();
        client.onPageStarted(app.webView, STORE, null);
        // Latitude 25.04 and longitude 121.51 are added as the lat and lon query parameters.
        assertEquals(STORE + "?lat=25.04&lon=121.51", loaded(app));
    }

    @Test
    public void storeLocatorToastsWhenOffOrRefused() throws Exception {
        // Turned off before launch, so the toast comes from startup itself.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        startApp();
        assertEquals("請開啟定位服務", ShadowToast.getTextOfLatestToast());

        // Request code 1001 is the location request; a denial gives the second toast.
        app.onRequestPermissionsResult(1001, new String[0], new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("若取消定位授權，商店定位功能將無法正常運行。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackAndMovesTheTabBar() throws Exception {
        startApp();
        // With no history, back finishes the activity.
        app.onBackPressed();
        assertTrue(app.isFinishing());

        startApp();
        // Two history entries give back a page to return to, and tab 2 with the finished member
        // page is the state that back must undo.
        shadowOf(app.webView).pushEntryToHistory("https://www.kingstone.com.tw/mobile/app_news.asp");
        shadowOf(app.webView).pushEntryToHistory("https://cash.kingstone.com.tw/mobile/member/member.asp");
        app.tabHost.setCurrentTab(2);
        client.onPageFinished(app.webView, "https://cash.kingstone.com.tw/mobile/member/member.asp");
        // Saved to show that going back moves only the tab bar and starts no new load.
        String userPage = loaded(app);

        app.onBackPressed();
        // The news page finishing after back is what selects tab 0.
        client.onPageFinished(app.webView, "https://www.kingstone.com.tw/mobile/app_news.asp");
        assertEquals(0, app.tabHost.getCurrentTab());
        assertEquals(userPage, loaded(app));
        assertFalse(app.isFinishing());
    }

    @Test
    public void resultsSelectTabOrLoadUrl() throws Exception {
        startApp();
        // Result code 99 with target ariv selects tab 3; code 101 loads the target as a URL.
        app.onActivityResult(0, 99, new Intent().putExtra("target", "ariv"));
        assertEquals(3, app.tabHost.getCurrentTab());
        app.onActivityResult(0, 101, new Intent().putExtra("target", STORE));
        assertEquals(STORE, loaded(app));
    }

    @Test
    public void pageCallbacks() throws Exception {
        startApp();
        // A resource URL with the .phonegap suffix is opened outside the app with the suffix
        // removed.
        client.onLoadResource(app.webView, "https://www.kingstone.com.tw/mobile/share.phonegap?id=1");
        assertEquals("https://www.kingstone.com.tw/mobile/share?id=1", opened());

        // A load error is toasted with its code and the failing URL.
        client.onReceivedError(app.webView, -2, "host lookup", "https://www.kingstone.com.tw/mobile/x.asp");
        assertEquals("errorCode -2 https://www.kingstone.com.tw/mobile/x.asp", ShadowToast.getTextOfLatestToast());

        final StringBuilder answers = new StringBuilder();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.append("proceed ");
            }

            @Override
            public void cancel() {
                answers.append("cancel");
            }
        };
        // The certificate dialog is raised once for each button. Both answers lead to cancel and
        // proceed is never called, which gives cancelcancel.
        for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
            client.onReceivedSslError(app.webView, handler, null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("cancelcancel", answers.toString());

        // Once a page finishes, mixed content is set to never allowed.
        client.onPageFinished(app.webView, STORE);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, app.webView.getSettings().getMixedContentMode());
    }
}
