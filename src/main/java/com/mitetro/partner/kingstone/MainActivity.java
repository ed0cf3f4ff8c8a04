/*
 * Hosts the site in one WebView below a five-tab bar. Changing tabs loads that tab's entry URL
 * with the stored Firebase messaging token appended, and going back re-selects the tab whose URL
 * prefix matches the page without reloading it. onCreate builds the tabs and the WebView and
 * requests a token, then loads the first tab when the token arrives, or after five seconds if it
 * has not. The WebView client sends barcode URLs to a scan activity, adds cached coordinates to
 * the store page, hands some URLs to other apps and writes a cookie holding the previous URL.
 * Static fields hold the tab tables, coordinates, history index and the flag that stops a reload
 * when a page drives the tab change.
 */
package com.mitetro.partner.kingstone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.common.battery.BatteryUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.mitetro.partner.kingstone.zxing.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends Activity implements TabHost.OnTabChangeListener, LocationListener {
    public static final String        TAG               = MainActivity.class.getSimpleName();
    public WebView                    webView;
    public TabHost                    tabHost;
    public ProgressDialog             waitDialog;
    public LocationManager            locationManager;

    /**
     * Maps each tab tag to its entry URL; filled in the static block and read by onTabChanged with
     * the tag the TabHost passes.
     */
    public static final Map<String, String> tabUrls = new HashMap<String, String>();
    /**
     * Tags in the same order as the tabs added in setupTabs, so indexOf gives the tab index that
     * onActivityResult selects.
     */
    public static final List<String> tabNames = new ArrayList<>();
    /**
     * URL prefixes mapped to tab indexes; findTabIndex returns the first entry, in HashMap
     * iteration order, that the page URL starts with.
     */
    public static final Map<String, Integer> urlTabIndex = new HashMap<String, Integer>(){
        {
            put("https://www.kingstone.com.tw/mobile/app_news.asp", 0);
            put("https://www.kingstone.com.tw/mobile/app_search.asp", 1);
            put("https://www.kingstone.com.tw/mobile/list.asp", 1);
            put("https://www.kingstone.com.tw/mobile/iread.asp", 2);
            put("https://cash.kingstone.com.tw/mobile/member/member.asp", 2);
            put("https://cash.kingstone.com.tw/mobile/member/login.asp", 2);
            put("https://cash.kingstone.com.tw/mobile/member/bonus.asp", 2);
            put("https://cash.kingstone.com.tw/mobile/member/vipcard.asp", 2);
            put("https://cash.kingstone.com.tw/mobile/order_list.asp", 2);
            put("https://cash.kingstone.com.tw/mobile/member/arrive.asp", 3);
        }
    };

    /**
     * Both stay 0.0 until the first location fix, and the store page URL is built from whatever
     * value they hold at that moment.
     */
    public static Double latitude = 0.0;
    public static Double longitude = 0.0;

    /**
     * Holds the last URL seen by syncCookies in URLEncoder form, so the start value is already
     * encoded to compare equal to encoded input.
     */
    public static String previousUrl = "https%3A%2F%2Fwww.kingstone.com.tw%2Fmobile%2Fgangway.asp%3Fun%3Dnew%26fr%3Da";
    public static MainActivity instance;

    /**
     * Back-forward list index recorded at the previous page finish; a current index below it means
     * the user went back.
     */
    public static int lastHistoryIndex = 0;
    /**
     * Set by onPageFinished just before it selects a tab, so onTabChanged skips its load once and
     * then clears the flag.
     */
    public static boolean tabChangedByPage = false;
    /**
     * Volatile because the token callback writes it and the delayed fallback in onCreate reads it.
     */
    public volatile boolean tokenReceived = false;

    public ImageView logoImage;
    // Set while a barcode scan is pending
    public boolean scanRequested = false;

    /**
     * After returning from the battery settings screen, checks the restriction once and warns if
     * it still applies. requestShown is set on every resume, so the settings request is made at
     * most once, on the first resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(BatteryUtils.checkAfterRequest) {
            Log.d("BatteryUtils", "check battery");
            BatteryUtils.checkAfterRequest = false;
            if(BatteryUtils.isRestricted(this))
                Toast.makeText(MainActivity.this, "限制背景運作，可能會延遲或收到不到通知", Toast.LENGTH_LONG).show();
        }
        // Ask once to ignore battery optimizations on Android 6+
        if (!BatteryUtils.requestShown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            if(BatteryUtils.isRestricted(this)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                BatteryUtils.checkAfterRequest = true;
            }
        }
        BatteryUtils.requestShown = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requests location with code 1001, which onRequestPermissionsResult handles; if both are
        // already granted, updates start at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
            requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET }, 1001);
        } else {
            startLocationUpdates();
        }

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Log.v(TAG, "bundle key= " +key+ ", value= "+ bundle.get(key));
                }
                // handle Message
                String msg = bundle.getString("msg");
                String myAlert = bundle.getString("myalert");
                if (msg != null && myAlert != null){
                    Intent di = new Intent(getApplicationContext(), PromoMessageActivity.class);
                    di.putExtra("msg", msg);
                    di.putExtra("myalert", myAlert);
                    di.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(di);
                }
                setIntent(null);
            }
        }
    }

    static {
        // Entries go in the same order as the tabs in setupTabs. The last one is opened outside
        // the app by onTabChanged and is not loaded in the WebView.
        tabUrls.put("news", "https://www.kingstone.com.tw/mobile/gangway.asp?un=new&fr=a");
        tabNames.add("news");

        tabUrls.put("search", "https://www.kingstone.com.tw/mobile/gangway.asp?un=search&fr=a");
        tabNames.add("search");

        tabUrls.put("user", "https://www.kingstone.com.tw/mobile/gangway.asp?un=member&fr=a");
        tabNames.add("user");

        tabUrls.put("ariv", "https://www.kingstone.com.tw/mobile/gangway.asp?un=arrive&fr=a");
        tabNames.add("ariv");

        tabUrls.put("cart", "https://www.kingstone.com.tw/mobile/gangway.asp?un=index&fr=a");
        tabNames.add("cart");
    }

    /**
     * Restyles the tabs, then builds the tab URL. When the token has changed since the last check,
     * the URL gets an update flag and the token is marked as sent. Example: stored token "A" and
     * checked token "" give "&update=true" and store "A", so the next change adds nothing.
     */
    @Override
    public void onTabChanged(String tabName) {
        updateTabStyles(this.tabHost);
        
        String url = tabUrls.get(tabName);

        SharedPreferences pm = FCMService.getPreferences();
        String fcmToken = pm.getString("FCMToken", "");
        String lastCheckFCMToken = pm.getString("CheckFCMToken", "");
        if (!Objects.equals(lastCheckFCMToken, fcmToken)) {
            url = url + "&update=true";
            // First time after getting a new token, mark it as sent
            pm.edit().putString("CheckFCMToken", fcmToken).apply();
        }
        // This tab's page is opened in an outside viewer, so the WebView keeps its current page.
        if (url.contains("https://www.kingstone.com.tw/mobile/gangway.asp?un=index&fr=a")) {
            openExternal("https://www.kingstone.com.tw/mobile/gangway.asp?un=index&fr=a");
        } else {
            // A tab change caused by back navigation must not reload, because the WebView already
            // shows the page.
            if (!tabChangedByPage) {
                String token = FCMService.getPreferences().getString("FCMToken", "");
                // A missing token falls back to "", which gives a bare "&dk=".
                if(token != null) url = url + "&dk=" + token;
                webView.loadUrl(url);
            }
            tabChangedByPage = false;
        }
    }

    /**
     * Resets every tab to the default background, then marks the current one; this runs after each
     * tab change and at the end of setupTabs.
     */
    public static void updateTabStyles(TabHost tabHost) {
        // all tab is default style
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_translucent_background);
        }
        // change color of the selected tabHost
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.drawable.tabselected_translucent_background);
    }

    /**
     * Created lazily. ProgressDialog.show displays it on creation, with indeterminate progress and
     * no cancel, and it is kept for reuse.
     */
    public ProgressDialog getWaitDialog() {
        if(this.waitDialog == null)
            this.waitDialog = ProgressDialog.show(this, null, this.getResources().getString(R.string.msg_wait), true, false);
        return this.waitDialog;
    }
    
    /**
     * Exact, case-insensitive match against two fixed barcode addresses, so query strings or
     * trailing paths do not match.
     */
    public final boolean isBarcodeUrl(String url) {
        if (url.equalsIgnoreCase("https://www.kingstone.com.tw/barcode") || url.equalsIgnoreCase("http://m.kingstone.com.tw/barcode"))
            return true;
        else
            return false;
    }
    /**
     * Static wrappers that let the anonymous WebViewClient call the page checks on a given
     * activity.
     */
    public static boolean isSpecialUrl(MainActivity activity, String url) {
        return activity.isSpecialPage(url);
    }
    public static boolean isBarcodeUrlFor(MainActivity activity, String url) {
        return activity.isBarcodeUrl(url);
    }
    
    /**
     * Masks the screen-size bits of screenLayout; large and xlarge both count as tablets.
     */
    public boolean isTabletLayout(Context context) {
        boolean isXlarge = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean isLarge = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (isXlarge || isLarge);
    }

    /**
     * Message 0 shows the wait dialog now. Message 1, sent 1500 ms later, starts the scan activity
     * for a result and dismisses the dialog.
     */
    public final void startScan() {
        uiHandler.sendEmptyMessage(0);
        
        Intent scanReq = new Intent("com.mitetro.partner.kingstone.zxing.SCAN");
        scanReq.addCategory(Intent.CATEGORY_DEFAULT);
        
        final Message scanReqMsg = Message.obtain(uiHandler, 1, scanReq);
        uiHandler.sendMessageDelayed(scanReqMsg, 1500);
    }
    
    /**
     * Runs on the thread that created the activity. Message 2 starts the given intent with no
     * result expected.
     */
    public Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg == null) return;
            switch(msg.what) {
                case 0:{
                    MainActivity.this.getWaitDialog().show();
                    break;
                }
                case 1:{
                    Intent intent = (Intent)msg.obj;
                    MainActivity.this.startActivityForResult(intent, 0x0ba7c0de);
                    if(MainActivity.this.waitDialog!=null)
                        MainActivity.this.waitDialog.dismiss();
                    break;
                }
                case 2:{
                    Intent intent = (Intent)msg.obj;
                    MainActivity.this.startActivity(intent);
                    break;
                }
            }   
        }
    };

    /**
     * All five tabs share the same content view, so switching tabs only changes which URL the
     * WebView loads.
     */
    public void setupTabs() {
        this.tabHost = findViewById(R.id.tabbar);
        this.tabHost.setup();

        TabSpec tabSpec1 = this.tabHost.newTabSpec("news");
        tabSpec1.setContent(R.id.tab1);
        tabSpec1.setIndicator(getResources().getText(R.string.tab_news), getResources().getDrawable(R.drawable.appro_01));

        TabSpec tabSpec2 = this.tabHost.newTabSpec("search");
        tabSpec2.setContent(R.id.tab1);
        tabSpec2.setIndicator(getResources().getText(R.string.tab_search), getResources().getDrawable(R.drawable.appro_02));

        TabSpec tabSpec3 = this.tabHost.newTabSpec("user");
        tabSpec3.setContent(R.id.tab1);
        tabSpec3.setIndicator(getResources().getText(R.string.tab_user), getResources().getDrawable(R.drawable.appro_04));

        TabSpec tabSpec4 = this.tabHost.newTabSpec("ariv");
        tabSpec4.setContent(R.id.tab1);
        tabSpec4.setIndicator(getResources().getText(R.string.tab_ariv), getResources().getDrawable(R.drawable.appro_06));

        TabSpec tabSpec5 = this.tabHost.newTabSpec("cart");
        tabSpec5.setContent(R.id.tab1);
        tabSpec5.setIndicator(getResources().getText(R.string.tab_cart), getResources().getDrawable(R.drawable.appro_05));

        this.tabHost.addTab(tabSpec1);
        this.tabHost.addTab(tabSpec2);
        this.tabHost.addTab(tabSpec3);
        this.tabHost.addTab(tabSpec4);
        this.tabHost.addTab(tabSpec5);
        // The first tab is selected before the listener is attached, so setup triggers no load;
        // setupWebView runs after this and the WebView does not exist yet.
        this.tabHost.setCurrentTab(0);
        this.tabHost.setOnTabChangedListener(this);
        this.tabHost.getTabWidget().setStripEnabled(false);


        // Each indicator fills its cell. Icon padding is smaller on tablet layouts.
        boolean istabletLayout = isTabletLayout(getApplicationContext());
        for (int i = 0; i < this.tabHost.getTabWidget().getChildCount(); i++) {
            this.tabHost.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
            this.tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            this.tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            TextView tv = this.tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.black));
            tv.setPadding(0, 0, 0, 5);
            tv.setTextSize(12);

            //image
            ImageView iv = this.tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.icon);
            if (istabletLayout)
                iv.setPadding(0, 5, 0, 40);
            else
                iv.setPadding(20, 20, 20, 60);
            iv.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            iv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        updateTabStyles(this.tabHost);
    }

    /**
     * Substring tests, so any URL containing one of these fragments counts. Such pages get no tab
     * or logo handling on start and finish, and link clicks to them open outside the app.
     */
    public final boolean isSpecialPage(String url) {
        String[] specialPages = {
                "https://www.kingstone.com.tw/mobile/list.asp?",
                "https://www.kingstone.com.tw/mobile/actlist.asp?",
                "https://www.kingstone.com.tw/mobile/index.asp",
                "https://www.kingstone.com.tw/mobile/product.asp?",
                "https://www.kingstone.com.tw/new"
        };
        for (String page : specialPages) {
            if (url.contains(page)) {
                return true;
            }
        }
        return false;
    }

    public void setupWebView() {
        this.webView = findViewById(R.id.newWebView);
        Locale loc = Locale.getDefault();
        WebSettings settings = this.webView.getSettings();
        // The user agent is replaced by the locale tag; for example, language "zh" and country
        // "TW" give "zh-TW".
        settings.setUserAgentString(loc.getLanguage() + "-" + loc.getCountry());
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        settings.setAppCacheEnabled(true);
        // The app cache is capped at 10 MB (10485760 bytes) in a private app directory.
        settings.setAppCacheMaxSize(10 * 1024 * 1024);
        settings.setAppCachePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            // Special pages return early, so they neither sync the tab nor hide the logo.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (isSpecialUrl(MainActivity.this,url)) {
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                }
                super.onPageFinished(view, url);
                WebBackForwardList list = view.copyBackForwardList();


                // 返回上一頁時，切換到該網址所屬的tab（不重新載入）
                if (findTabIndex(url) >= 0 && lastHistoryIndex > list.getCurrentIndex()
                        && findTabIndex(url) != tabHost.getCurrentTab()) {
                    tabChangedByPage = true;
                    tabHost.setCurrentTab(findTabIndex(url));
                }
                lastHistoryIndex = list.getCurrentIndex();

                logoImage.setVisibility(View.GONE);
            }

            // Barcode URLs are stopped and turned into a scan. The store page is restarted with
            // coordinates. Everything else loads normally.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (isSpecialUrl(MainActivity.this,url)) {
                    return;
                }

                if (isBarcodeUrl(url)) {
                    view.stopLoading();
                    // scanRequested blocks a second scan while one is pending. If the camera
                    // permission is missing, it is requested with code 1002 and the flag is
                    // cleared; the grant then starts the scan from onRequestPermissionsResult.
                    if(!scanRequested){
                        scanRequested = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1002);
                            scanRequested = false;
                        }else{
                            startScan();
                        }
                    }
                } else if(url.equalsIgnoreCase("https://www.kingstone.com.tw/mobile/store_index.asp")) {
                    // Example: latitude 25.03 and longitude 121.56 give "?lat=25.03&lon=121.56".
                    // The new URL no longer equals the exact store address, so this branch does
                    // not run again for it.
                    String storeUrl = url + "?lat=" + latitude + "&lon=" + longitude;
                    view.stopLoading();
                    webView.loadUrl(storeUrl);
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Special pages open in an outside viewer, and returning true keeps them out of
                // the WebView.
                if (isSpecialUrl(MainActivity.this,url)) {
                    openExternal(url);
                    return true;
                }
                // Finds the transactionReserveId query parameter and builds an app-scheme payment
                // URI from its value. Example: "...?a=1&transactionReserveId=XYZ" gives
                // ".../payment/XYZ".
                if (url.contains("web-pay.line.me/web/payment")) {
                    String sendUrl = null;
                    String value, param;
                    int index = url.indexOf("?");
                    if (index != -1) {
                        value = url.substring(index + 1);
                        String[] splitValue = value.split("&");
                        for (String parameter : splitValue) {
                            String[] nameValue = parameter.split("=");
                            param = nameValue[0];

                            if (param.equals("transactionReserveId")) {
                                sendUrl = "line://pay/payment/" + nameValue[1];
                                break;
                            }
                        }
                    }
                    try {
                        // Returning false lets the WebView load the web payment page. That happens
                        // when the parameter is absent, the payment app is not installed, or its
                        // version code is below 230.
                        if (sendUrl == null) {
                            return false;
                        }
                        int LINEVersionCode;
                        PackageInfo packageInfo = getPackageManager().getPackageInfo("jp.naver.line.android", 0);
                        LINEVersionCode = packageInfo.versionCode;
                        boolean isOldLINE = (LINEVersionCode < 230);
                        if (isOldLINE) {
                            return false;
                        } else {
                            Uri uri = Uri.parse(sendUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        return false;
                    }

                    return true;
                }
                // The cookie is updated before the URL is handled, so the next request carries the
                // URL seen before this one.
                syncCookies(url);
                Intent intent;
                
                // The URL is parsed as an intent. Component, selector and URI-grant flags are
                // cleared, so only a browsable handler chosen by the system receives it, with no
                // URI permissions. The WebView never loads it.
                if (url.contains("line.naver.jp")) {
                    try {
                        intent = Intent.parseUri(url, 0);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags(intent.getFlags()
                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    }
                    catch (URISyntaxException e) {
                        intent = null;
                        e.printStackTrace();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }

                    return true;
                } else {
                    view.loadUrl(url);
                    return false;
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            // A resource containing ".phonegap?" has that marker removed and is opened outside the
            // app. Example: "x/a.phonegap?id=1" becomes "x/a?id=1". Barcode resources are ignored,
            // because onPageStarted stops that load.
            @Override
            public void onLoadResource(WebView view, String url) {
                if (url.contains(".phonegap?")) {
                    url = url.replaceAll("\\.phonegap\\?", "?");
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else if (isBarcodeUrlFor(MainActivity.this, url)) {
                    //Do Nothing
                } else {
                    super.onLoadResource(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Barcode loads are stopped on purpose in onPageStarted, so their errors get no
                // toast.
                if (isBarcodeUrlFor(MainActivity.this, failingUrl)) {
                    return;
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
                Toast.makeText(MainActivity.this, "errorCode " + errorCode + " " + failingUrl, Toast.LENGTH_LONG).show();
            }

            // Tell the user of an SSL error; the page is not loaded
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                String message = "無法識別SSL憑證";
                message += "是否繼續";
                builder.setTitle("無法識別SSL憑證");
                builder.setMessage(message);
                builder.setPositiveButton("繼續", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

        });
    }

    /**
     * Prefix match through indexOf == 0; returns -1 when nothing matches. Example: a URL beginning
     * with the iread.asp entry followed by "?x=1" gives 2.
     */
    public int findTabIndex(String url) {
        for (Map.Entry<String, Integer> entry : urlTabIndex.entrySet()) {
            String urlKey = entry.getKey();
            Integer tabIndex = entry.getValue();

            if (url.indexOf(urlKey) == 0) {
                return tabIndex;
            }
        }
        return -1;
    }

    public void openExternal(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
    
    /**
     * Only one fix is kept: updates stop after the first location, so the coordinates refresh only
     * when onStart starts updates again.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            locationManager.removeUpdates(MainActivity.this);
        } else {
            Toast.makeText(MainActivity.this, "無法定位座標", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    
    @Override
    public void onProviderEnabled(String provider) {
    }
    
    @Override
    public void onProviderDisabled(String provider) {
    }
    /**
     * Uses only the network provider. If it is disabled, a toast asks the user to turn location
     * on. If neither location permission is granted, it returns silently.
     */
    public final void startLocationUpdates() {
        LocationManager lmtest = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = lmtest.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        if (enabled){
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)&&(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            // Minimum interval 100 ms and minimum distance 1 m, though onLocationChanged stops
            // updates after the first fix.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 1 , this);
        } else {
            Toast.makeText(MainActivity.this, "請開啟定位服務", Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public void onPause(){
        super.onPause();
        // Null until startLocationUpdates has found the network provider enabled.
        if (locationManager != null) {
            locationManager.removeUpdates(MainActivity.this);
        }
    }
    
    /**
     * Stores the encoded form of the previous URL in a cookie on the site's domain and does
     * nothing when the URL repeats. Example: a first call with URL B sets the cookie to the
     * encoded start value, and the next call with C sets it to the encoded B.
     */
    public final void syncCookies(String uri) {
        String cookies;

        String tempPreviousUrl;
        try {                               
            tempPreviousUrl = URLEncoder.encode(uri,"UTF-8");
            if (MainActivity.previousUrl.equals(tempPreviousUrl)){
                return;
            }
            cookies = "Previous = "+MainActivity.previousUrl;
            MainActivity.previousUrl = tempPreviousUrl;
            System.out.println(cookies);
            // createInstance must come before CookieSyncManager.getInstance in the sync call
            // below.
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.acceptCookie();
            if (!cookies.equals("")) {
                cookieManager.setCookie(".kingstone.com.tw", cookies);
            }
            CookieSyncManager.getInstance().sync();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each result clears the pending-scan flag, so a cancelled scan does not block the next
        // barcode URL.
        this.scanRequested = false; // Reset flag
        if (resultCode == 99) {
            // Result 99 names a tab. Selecting it fires onTabChanged, which loads that tab's URL.
            String tabName = intent.getStringExtra("target");
            int tabIndex = tabNames.indexOf(tabName);
            tabHost.setCurrentTab(tabIndex);
        } else if (resultCode == CaptureActivity.RESULT_SCANNED) {
            String targetUrl = "https://www.kingstone.com.tw/mobile/search.asp?fr=a&q={q}";

            // The scanned text is put into the query as it is, without URL encoding.
            targetUrl = targetUrl.replace("{q}", intent.getStringExtra("SCAN_RESULT"));
            webView.loadUrl(targetUrl);
        } else if (resultCode == 101) {
            String targetUrl = intent.getStringExtra("target");
            if (targetUrl != null) {
                webView.loadUrl(targetUrl);
            }
        } else {
            //Nothing to do
        }
    }

    @Override
        public void onBackPressed() {
            // The WebView's own history is used up before the activity handles back.
            if(webView.canGoBack()) 
                webView.goBack();
            else
                super.onBackPressed();
        }

    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.tab_bar);

            // The static reference is set before setup so other code can reach the activity.
            instance = this;

            this.logoImage = findViewById(R.id.imgLogo);

            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
            setupTabs();
            setupWebView();

            // Fallback: if no token has arrived within 5000 ms, the first tab loads without it.
            // The logo is hidden in any case.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!tokenReceived) {
                        // Token is not yet received. Go directly...
                        onTabChanged("news");
                    }
                    logoImage.setVisibility(View.GONE);
                }
            }, 5000);

            // On completion the flag is set and any token is stored before the first tab loads. A
            // token that differs from the last checked one adds the update flag to the URL; if the
            // fallback already ran, the tab loads a second time.
            FCMService.requestToken(this, new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(final Task<InstanceIdResult> task) {
                    tokenReceived = true;
                    final InstanceIdResult result = task.getResult();
                    if (result != null) {
                        final String token = result.getToken();
                        SharedPreferences.Editor editor = FCMService.getPreferences().edit();
                        editor.putString("FCMToken", token);
                        editor.apply();
                    }
                    onTabChanged("news");
                }
            });
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. For 1001 that is coarse location; for 1002 it is
        // the camera.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            case 1001:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                }else {
                    Toast.makeText(MainActivity.this, "若取消定位授權，商店定位功能將無法正常運行。", Toast.LENGTH_LONG).show();
                }
                break;

            case 1002:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan();
                }else {
                    scanRequested = false;
                    Toast.makeText(MainActivity.this, "必須啟用相機授權，條碼搜尋才能正常運行。", Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
    }
}
