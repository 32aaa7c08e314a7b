/*
 * A screen that shows a signed-in web portal session in a WebView and adds native controls around
 * it: a navigation drawer, a reload button and a profile-switching spinner. onCreate loads the
 * portal home page using the cookies passed in the launching Intent.
 * PageEventClient.onPageFinished sends the user back to MainActivity when a page is off the portal
 * or is a login page. On the home page it calls loadUserName and then, 500 ms later, loadProfiles,
 * which read page elements through evaluateJavascript. Picking a spinner entry calls
 * selectProfile, which rebuilds that profile link's postback call and runs it through runPostBack.
 */
package com.solnovan.noor;

import app.util.text.TextCleaner;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebMenu extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set asynchronously by loadUserName's callback and read 500 ms later by onPageFinished's
     * delayed task; it is empty when the header element is missing.
     */
    String userName;
    WebView webView ;
    /**
     * Cookie string from the launching Intent; it is installed in the CookieManager, sent as a
     * header on the first load and forwarded to Rating.
     */
    String cookies ;
    Spinner profileSpinner;
    /**
     * Entry 0 is always the header label added by loadProfiles, so spinner position n maps to
     * profile link n-1.
     */
    List<String> profileNames;
    ArrayAdapter<String> profileAdapter;
    TextView schoolText ;
    TextView welcomeText ;
    /**
     * A fixed desktop browser identity is sent instead of the WebView default.
     */
    String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/532.0 (KHTML, like Gecko) Chrome/3.0.195.38 Safari/532.0";
    int pageIndex =0;
    String lastState="none";
    /**
     * Shown while a page loads and dismissed in onPageFinished; it cannot be cancelled, so every
     * show needs a matching page finish.
     */
    ProgressDialog loading;
    /**
     * Built in onCreate with a cancel button that clears busy.
     */
    ProgressDialog cancel;
    private int mode = 1;
    int level = 1 ;
    boolean enabled=false;
    boolean profileLoaded=false;
    boolean scriptRunning = false;
    int count=0;
    boolean busy = false;
    int index=0;
    String defaultPosition= "1,0";
    /**
     * Ad object reused by the drawer actions, which show an ad and then load the next one.
     */
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * Expects the launching Intent to carry a "cookies" extra; getExtras() is dereferenced without
     * a check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        setContentView(R.layout.webmenu);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                       // Reloading fires onPageFinished again, which dismisses the dialog shown
                       // here.
                       webView.reload();
                       loading.show();

            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        final Handler h = new Handler();
        final int delay = 1000; //milliseconds

        // Opens the drawer one second after creation, once layout has settled.
        h.postDelayed(new Runnable(){
            public void run(){
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.openDrawer(GravityCompat.START);

            }
        }, delay);

        schoolText = findViewById(R.id.school);

        profileSpinner = findViewById(R.id.spinner2);
        profileSpinner.setVisibility(View.INVISIBLE);
        cookies= getIntent().getExtras().getString("cookies");
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(userAgent);
        webView.setWebViewClient(new PageEventClient());
        webView.getSettings().setBuiltInZoomControls(true);
        final CookieManager cookieManager = CookieManager.getInstance();
        // The session cookie is set for the portal host and synced so that later requests from the
        // WebView carry it.
        cookieManager.setCookie("noor.moe.gov.sa", cookies);
        CookieSyncManager.getInstance().sync();

        // The first request also gets the cookie as an explicit header, so it does not depend on
        // the cookie store having been synced yet.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Cookie",cookies);
        webView.loadUrl("https://noor.moe.gov.sa/Noor/EduWavek12Portal/HomePage.aspx",headers);

        welcomeText = findViewById(R.id.wlcome);

        loading = new ProgressDialog(this);
        loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loading.setMessage("الرجاء الانتظار ...");
        loading.setIndeterminate(true);
        loading.setCanceledOnTouchOutside(false);
        loading.setCancelable(false);
        loading.requestWindowFeature(Window.FEATURE_NO_TITLE);

        loading.show();

        cancel = new ProgressDialog(this);
        cancel.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        cancel.setMessage("الرجاء الانتظار ...");
        cancel.setIndeterminate(true);
        cancel.setCanceledOnTouchOutside(false);
        cancel.setCancelable(false);
        cancel.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cancel.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Dismisses the dialog and clears busy so the next action can start.
        cancel.setButton("إلغاء", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                busy= false;
            }
        });



        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the header label; setAdapter may report it as selected, and
                // skipping it avoids posting back without a choice.
                if( profileSpinner.getSelectedItemPosition()!=0){
                    loading.show();
                    int position = profileSpinner.getSelectedItemPosition();
                    // Spinner positions are shifted by one: picking position 3 selects profile
                    // link index 2.
                    selectProfile(position-1);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Back goes first to the drawer, then to the WebView history, and only at the first
            // page offers to log out (back to MainActivity) or to close.
            if(webView.canGoBack()) {
                webView.goBack();

            } else{

                new AlertDialog.Builder(this)
                        .setMessage("ماذا تريد أن تفعل؟")
                        .setPositiveButton("تسجيل خروج", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Intent intent = new Intent(WebMenu.this,MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).setNegativeButton("إغلاق", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_menu, menu);
        return true;
    }

    /**
     * Logout returns to MainActivity and finishes this screen, so Back cannot return to the
     * session.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement

        if (id == R.id.logout) {
            Intent intent = new Intent(WebMenu.this,MainActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every branch falls through to closing the drawer, and true is returned for all items.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.autorate) {

            Intent intent = new Intent(this,Rating.class);
            Bundle b = new Bundle();
            b.putString("cookies",cookies);
            intent.putExtras(b);
            startActivity(intent);
            // The ad is shown right after launching Rating, then the next ad is preloaded.
            startAppAd.showAd();
            startAppAd.loadAd();
        }
        else if (id == R.id.changeuser) {
            startAppAd.showAd();
            startAppAd.loadAd();
            // Opens the dropdown in code, since the spinner itself is kept invisible.
            profileSpinner.performClick();

        }  else if (id == R.id.nav_share) {
            // Failures while starting the share chooser are ignored.
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "مُتقِن");

                sendIntent.putExtra(Intent.EXTRA_TEXT, "\n" + "جرب برنامج متقن لإستخدام أسهل لموقع نور ... ولتسهيل رصد المهارات"
                        + "\n\n" + "https://play.google.com/store/apps/details?id=com.solnovan.noor" + " \n\n");

                startActivity(Intent.createChooser(sendIntent, "choose one"));
            } catch (Exception e) {
            }
        } else if (id == R.id.logout){
            Intent intent = new Intent(WebMenu.this,MainActivity.class);
            startActivity(intent);
            finish();
        }


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Only runs on KitKat and later, where evaluateJavascript exists; on older versions userName
     * is left unchanged.
     */
    public void loadUserName(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                webView.evaluateJavascript("document.getElementById(\"ctl00_oHeader_tdLoggedNewUserName\").innerHTML;", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                        handleUserName((String)o);
                    }
                    public void handleUserName(String s) {
                        // evaluateJavascript returns the result as JSON, so a missing element
                        // arrives as the literal text null and a found one arrives wrapped in
                        // quotes.
                        if(!"null".equals(s)){
                            Log.d("noory name ",s);
                            userName="أهلا: "+TextCleaner.cleanText(s.replaceAll("\"",""));
                        } else{userName="";}
                    }
                });
            } catch (Throwable e) {
                userName="";
            }
        }
    }

    /**
     * Reads the href of profile link number index and turns it into a __doPostBack call that the
     * page then runs.
     */
    public  void selectProfile(int index){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

        try {
            webView.evaluateJavascript("document.getElementsByClassName(\"ctl00_MenuUserExtraProfiles_1 ExtraMenuStyle ctl00_MenuUserExtraProfiles_5\")["+index+"].href;", new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                    handleSelection((String) o);
                }
                public void handleSelection(String s){
                    try {
                        // The href is URL-decoded, its javascript:__doPostBack prefix, the label
                        // with three backslashes, the closing "')" and all quotes are removed, and
                        // the rest is wrapped again after the label and one backslash. An href of
                        // "javascript:__doPostBack('ctl00$MenuUserExtraProfiles','X')" becomes
                        // __doPostBack('ctl00$MenuUserExtraProfiles','<label>\X').
                        Log.d("noory select ","__doPostBack('ctl00$MenuUserExtraProfiles','تحويل المستخدم\\"+URLDecoder.decode(s, "UTF-8").replace("javascript:__doPostBack('ctl00$MenuUserExtraProfiles','", "").replace("تحويل المستخدم\\\\\\","").replace("')","").replaceAll("\"","")+"')");
                        runPostBack("__doPostBack('ctl00$MenuUserExtraProfiles','تحويل المستخدم\\"+URLDecoder.decode(s, "UTF-8").replace("javascript:__doPostBack('ctl00$MenuUserExtraProfiles','", "").replace("تحويل المستخدم\\\\\\","").replace("')","").replaceAll("\"","")+"')");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
        }


        }
    }
    /**
     * Each call rebuilds the list, so profiles from an earlier page do not pile up.
     */
    public void loadProfiles(){
        profileNames=new ArrayList<>();
        // The header entry uses the same label that selectProfile places in front of the postback
        // argument.
        profileNames.add("تحويل المستخدم");
        final Handler handler = new Handler();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        try {
            webView.evaluateJavascript("document.getElementById(\"ctl00_lblUserInfo\").innerHTML", new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                    handleUserInfo((String)o);
                }
                public void handleUserInfo(String s){
                    // Uses contains rather than equals, so any text holding null is dropped, not
                    // only a missing element.
                    if(!s.contains("null")){
                        schoolText.setText(TextCleaner.cleanText(s.replaceAll("\"","")));
                        Log.d("noory profile ",s);
                         }
                   }
            });
        } catch (Throwable e) {
        }

        // Queries up to ten profile links by position; indexes past the last link yield null and
        // are skipped, so the list holds at most eleven entries.
        for (int i = 0; i < 10; i++) {
            try {
                webView.evaluateJavascript("document.getElementsByClassName(\"ctl00_MenuUserExtraProfiles_1 ExtraMenuStyle ctl00_MenuUserExtraProfiles_5\")["+i+"].innerHTML", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                        handleProfileName((String)o);
                    }
                    public void handleProfileName(String s){
                        if(!s.contains("null")){
                            profileNames.add(TextCleaner.cleanText(s.replaceAll("\"","")));
                            Log.d("noory profile ", s);
                        }
                    }
                                    });
            } catch (Throwable e) {
            }
        }
        }
        // The callbacks above add to profileNames after this line runs; the adapter wraps that
        // same list, and the one-second delay before it is attached gives them time to finish.
        profileAdapter = new ArrayAdapter<>(WebMenu.this, android.R.layout.simple_spinner_item,profileNames);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                profileSpinner.setAdapter(profileAdapter);
            }
        }, 1000);
    }

    /**
     * On KitKat and later the script runs in the page and its result is ignored; older versions
     * take the postUrl path.
     */
    public void runPostBack(final String script){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                    handleResult((String)o);
                }
                public void handleResult(String reply) {
                }
            });
        } else{
            webView.postUrl(script,null);
        }
    }


    /**
     * Closes the loading dialog after each page load, keeps navigation on the portal and starts
     * reading the home page.
     */
    public class PageEventClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError e) {
            // A load with any certificate error is cancelled, not shown.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Dismissing here pairs with every loading.show(), including reloads and profile
            // switches.
            loading.dismiss();
            // Each zoomOut call steps out once, so seven calls give a wide view of desktop-sized
            // pages.
            webView.zoomOut();
            webView.zoomOut();
            webView.zoomOut();
            webView.zoomOut();
            webView.zoomOut();
            webView.zoomOut();
            webView.zoomOut();

           final Handler handler = new Handler();

            // A URL without "noor", or one containing Login or login, means the session left the
            // portal or expired, so the user goes back to MainActivity.
            if(!webView.getUrl().contains("noor")){
                Intent next = new Intent(WebMenu.this,MainActivity.class);
                startActivity(next);
                finish();}
            else if(webView.getUrl().contains("Login")||webView.getUrl().contains("login")){
                Intent next = new Intent(WebMenu.this,MainActivity.class);
                startActivity(next);
                finish();}
            // Only the home page carries the header and profile elements that loadUserName and
            // loadProfiles read.
            if(webView.getUrl().contains("HomePage.aspx")||webView.getUrl().contains("homepage")){
                loadUserName();
                // Waits 500 ms so loadUserName's callback can set userName before it is shown; the
                // welcome text is set only after that wait.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadProfiles();
                        welcomeText.setText(userName);
                        loading.dismiss();
                    }
                }, 500);
            }

            }
        }


}
