/*
 * Screen that sells one in-app product, "premiumuser", and closes at once when the "key_ip"
 * preference is already true. onCreate loads that preference, checks connectivity and connects the
 * client stored in billingClient step by step. When setup reports code 0, it queries owned "inapp"
 * purchases and passes them to handlePurchases without acknowledgement. The button queries the
 * product's details and launches the flow. Updates arriving in p go through handlePurchases with
 * acknowledgement. handlePurchases calls removeAds for the first matching purchase, which saves
 * the flag, hides the button and thanks the user.
 */
package com.mp.videoplayer.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.internal.play_billing.zza;
import com.mp.videoplayer.R;

import d.c.a.a.b_2;
import d.c.a.a.c0;
import d.c.a.a.c_2;
import d.c.a.a.d0;
import d.c.a.a.d_2;
import d.c.a.a.e_2;
import d.c.a.a.f_2;
import d.c.a.a.g_2;
import d.c.a.a.h_2;
import d.c.a.a.i_2;
import d.c.a.a.j_2;
import d.c.a.a.k_2;
import d.c.a.a.l;
import d.c.a.a.n;
import d.c.a.a.t;
import d.c.a.a.u;
import d.c.a.a.x;
import d.c.a.a.y;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class acti_rmv_ads extends AppCompatActivity implements i_2 {

    public SharedPreferences prefs;
    /**
     * Mirrors the "key_ip" preference: read in onCreate and set to true only by removeAds.
     */
    public boolean adsRemoved=false;
    public AppCompatButton removeAdsButton;
    /**
     * Assigned in onCreate only after the already-removed check, so it stays null when that check
     * finishes the screen early.
     */
    public c_2 billingClient;
    /**
     * Stays null if the tint setup throws; the status bar colour step checks for that before using
     * it.
     */
    public SystemBarTintManager systemBarsHelper;

    /**
     * Does nothing unless the purchase JSON holds "acknowledged" as false; a missing key reads as
     * true. The token is read from "token", falling back to "purchaseToken".
     */
    public final void acknowledgePurchase(h_2 purchase) {
    if (!purchase.c.optBoolean("acknowledged", true)) {
        final String str = "BillingClient";
        String purchaseToken = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }

        // The token goes into the params object that only the last branch below submits, with a
        // 30000 ms limit.
        d.c.a.a.a_2 params = new d.c.a.a.a_2();
        params.a = purchaseToken;
        d_2 client = (d_2) billingClient;
        b_2 listener = new b_2() {
        };
        if (!client.c()) {
            g_2 result = u.l;
        } else if (TextUtils.isEmpty(params.a)) {
            zza.b(str, "Please provide a valid purchase token.");
            g_2 result = u.i;
        } else if (!client.l) {
            g_2 result = u.b;
        } else if (((Future) client.g(new c0(client, params, listener), 30000L, new d0(listener))) == null) {
            client.d();
        }
    }
}

    /**
     * apply() writes the flag asynchronously; once stored, the next onCreate sees "key_ip" true
     * and finishes before any billing work.
     */
    public final void removeAds(){
        adsRemoved = true;
        prefs.edit().putBoolean("key_ip", adsRemoved).apply();
        if (removeAdsButton != null && adsRemoved) {
            removeAdsButton.setOnClickListener(null);
            removeAdsButton.setVisibility(View.GONE);
        }
        // The thank-you dialog appears on every call, including when an owned purchase is found by
        // the startup query.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.thank);
        builder.setNeutralButton(getString(android.R.string.ok), null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * Returns on a null list. Scans in order and stops at the first "premiumuser" entry whose
     * purchaseState is not 4, so later entries are never looked at. A missing state reads as 1 and
     * counts as a match. Any exception, including one from removeAds or acknowledgePurchase, is
     * printed and swallowed.
     */
    public final void handlePurchases(List<h_2> purchases, boolean acknolwegeNeeded) {
        if (purchases == null) {
            return;
        }
        try {
            purchases.size();
            Iterator it = purchases.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                h_2 purchase = (h_2) it.next();
                purchase.a();
                if (purchase.a().equals("premiumuser") && purchase.c.optInt("purchaseState", 1) != 4) {
                    purchase.a();
                    removeAds();
                    // Only p passes true here; the startup query passes false, so purchases found
                    // at launch are not acknowledged from this path.
                    if (acknolwegeNeeded){
                        acknowledgePurchase(purchase);
                        break;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme runs before super.onCreate and setContentView so the black theme applies to
        // this window.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("key_blk_thme", false))
            setTheme(R.style.AppThemeBlack);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acy_removeads);
        setTitle(getString(R.string.rmvad));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The result only drives a toast; setup still goes on when offline.
        boolean isConnected = false;
        System.out.println();
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // On API 23 and up, a network counts when its capabilities report Wi-Fi, cellular or
        // Ethernet transport. Older versions test the type of the active NetworkInfo instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            final Network network = cm.getActiveNetwork();
            if (network == null) {
                isConnected = false;
            } else {
                final NetworkCapabilities actNw = cm.getNetworkCapabilities(network);
                if (actNw == null) {
                    isConnected = false;
                } else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    isConnected = true;
                } else {
                    isConnected = false;
                }
            }
        }
        else {
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isConnected = activeNetwork != null &&
                    (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
                            activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE ||
                            activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET);
        }
        if (!isConnected) {
            Toast.makeText(this, getString(R.string.no_connetn),
                    Toast.LENGTH_LONG).show();
        }
        removeAdsButton = findViewById(R.id.btn_rmv_ad);
        // An already-recorded purchase hides the button and closes the screen before any billing
        // client is created.
        adsRemoved = prefs.getBoolean("key_ip",false);
        if(adsRemoved){
            removeAdsButton.setVisibility(View.GONE);
            finish();
            return;
        }
        final List<String> skuList = new ArrayList<>();
        skuList.add("premiumuser");
        // Stored in the field before setup starts so the setup callback and the click handler can
        // reach it.
        final d_2 billingClientImpl = new d_2(null,this, this);
        billingClient = billingClientImpl;
        // Only result code 0 continues. Owned "inapp" purchases are then fetched through a future
        // that get waits on for up to 5000 ms, blocking the calling thread. A timeout or
        // cancellation yields u.m, any other exception u.j, and c() being false yields u.l. Each
        // of these carries a null list, which handlePurchases ignores.
        e_2 setupListener = new e_2() {
            public void a(final g_2 billingResult) {
                if (billingResult.a == 0) {
                    final d_2 client = (d_2)billingClient;
                    h_2.a_2 purchasesResult;
                    if (client.c()) {
                        if (TextUtils.isEmpty("inapp")) {
                            zza.b("BillingClient", "Please provide a valid SKU type.");
                            purchasesResult = new h_2.a_2(u.f, null);
                        }
                        else {
                            final Future future = client.g(new n(client, "inapp"), 5000L, null);
                            try {
                                purchasesResult = (h_2.a_2) future.get(5000L, TimeUnit.MILLISECONDS);
                            }
                            catch (TimeoutException | CancellationException ex) {
                                purchasesResult = new h_2.a_2(u.m, null);
                            }
                            catch (Exception ex2) {
                                purchasesResult = new h_2.a_2(u.j, null);
                            }
                        }
                    }
                    else {
                        purchasesResult = new h_2.a_2(u.l, null);
                    }

                    final List purchases = purchasesResult.a;
                    handlePurchases(purchases, false);
                }
            }
        };
        // When c() is true, u.k is reported at once. Otherwise state 1 reports u.d, state 3
        // reports u.l, and any other state starts a new bind.
        if (billingClientImpl.c()) {
            zza.a("BillingClient", "Service connection is valid. No need to re-initialize.");
            ((e_2)setupListener).a(u.k);
        }
        else {
            final int state = billingClientImpl.a;
            if (state == 1) {
                zza.b("BillingClient", "Client is already in the process of connecting to billing service.");
                ((e_2)setupListener).a(u.d);
            }
            else if (state == 3) {
                zza.b("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
                ((e_2)setupListener).a(u.l);
            }
            else {
                // The state is set to 1 before binding and reset to 0 on every path that fails to
                // bind, so a later attempt is not stuck in the state-1 branch.
                billingClientImpl.a = 1;
                final y broadcastManager = billingClientImpl.d_5;
                final x receiverManager = broadcastManager.b;
                final Context context = broadcastManager.a;
                final IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // receiverManager.b is set right after registering, so a second pass skips
                // registerReceiver and the receiver is not added twice.
                if (!receiverManager.b) {
                    context.registerReceiver(receiverManager.c.b, intentFilter);
                    receiverManager.b = true;
                }
                zza.a("BillingClient", "Starting in-app billing setup.");
                // This object is the connection handed to bindService below. On a successful bind,
                // this code calls no listener itself.
                billingClientImpl.g = new t(billingClientImpl, (e_2)setupListener);
                final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                // Only the first resolved service is used, and it must belong to
                // com.android.vending with a non-null class name. Every other outcome resets the
                // state to 0 and reports u.c.
                final List<ResolveInfo> queryIntentServices = billingClientImpl.e.getPackageManager().queryIntentServices(intent, 0);
                if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
                    final ResolveInfo resolveInfo = queryIntentServices.get(0);
                    if (resolveInfo.serviceInfo != null) {
                        final String packageName = resolveInfo.serviceInfo.packageName;
                        final String name = resolveInfo.serviceInfo.name;
                        if ("com.android.vending".equals(packageName) && name != null) {
                            final ComponentName componentName = new ComponentName(packageName, name);
                            final Intent intent2 = new Intent(intent);
                            intent2.setComponent(componentName);
                            intent2.putExtra("playBillingLibraryVersion", billingClientImpl.b);
                            // Flag 1 is Context.BIND_AUTO_CREATE. A false return means the bind
                            // was refused, which resets the state and reports u.c.
                            if (billingClientImpl.e.bindService(intent2, billingClientImpl.g, 1)) {
                                zza.a("BillingClient", "Service was bonded successfully.");
                            }
                            else {
                                zza.b("BillingClient", "Connection to Billing service is blocked.");
                                billingClientImpl.a = 0;
                                zza.a("BillingClient", "Billing service unavailable on device.");
                                ((e_2)setupListener).a(u.c);
                            }
                        }
                        else {
                            zza.b("BillingClient", "The device doesn't have valid Play Store.");
                            billingClientImpl.a = 0;
                            zza.a("BillingClient", "Billing service unavailable on device.");
                            ((e_2)setupListener).a(u.c);
                        }
                    }
                    else {
                        billingClientImpl.a = 0;
                        zza.a("BillingClient", "Billing service unavailable on device.");
                        ((e_2)setupListener).a(u.c);
                    }
                }
                else {
                    billingClientImpl.a = 0;
                    zza.a("BillingClient", "Billing service unavailable on device.");
                    ((e_2)setupListener).a(u.c);
                }
            }
        }


        // Each click requests details for the product list with type "inapp". If several entries
        // have a() equal to "premiumuser", the last one wins. If none match, the click ends with
        // no feedback. A null list throws inside the try and is only printed.
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ArrayList<String> skus = new ArrayList<> ();
                    // The product list is copied so the params hold their own list.
                    skus.addAll(skuList);
                    final k_2 params = new k_2();
                    params.a = "inapp";
                    params.b = skus;
                    billingClient.b(params, new l() {
                        @Override
                        public void a(g_2 billingResult, List<j_2> list) {
                            j_2 removeAdPurchase = null;
                            try {
                                for (j_2 purchase : list) {
                                    purchase.a();
                                    if (purchase.a().equals("premiumuser"))
                                        removeAdPurchase = purchase;
                                }
                                if (removeAdPurchase != null) {
                                    final f_2.a_2 flowParamsBuilder = new f_2.a_2();
                                    ArrayList<j_2> arraylist = new ArrayList<>();
                                    arraylist.add(removeAdPurchase);
                                    flowParamsBuilder.a = arraylist;
                                    billingClient.a(acti_rmv_ads.this, flowParamsBuilder.a());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A translucent status bar lets content draw beneath it, so the content root is padded by
        // the tint manager's top, right and bottom insets, with none on the left.
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            systemBarsHelper = new SystemBarTintManager(this);
            systemBarsHelper.setStatusBarTintEnabled(true);
            systemBarsHelper.setNavigationBarTintEnabled(true);
            SystemBarTintManager.SystemBarConfig config = systemBarsHelper.getConfig();
            View toolbar0 = findViewById(android.R.id.content);
            toolbar0.setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());

        } catch (Exception e) {

            e.printStackTrace();
        }

        // With no saved colour, both bars fall back to R.color.colortheme. The status bar gets the
        // primary colour darkened with factor 0.2.
        int primaryColorResId = ContextCompat.getColor(this, R.color.colortheme);
        int primaryColor = prefs.getInt(getString(R.string.key_primarycolor), primaryColorResId);
        int primaryColorDark =  prefs.getInt(getString(R.string.key_secondarycolor), primaryColorResId);
        ColorDrawable colorDrawable = new ColorDrawable(primaryColor);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setElevation(0f);
        if (systemBarsHelper != null) {
            systemBarsHelper.setStatusBarTintColor(app.util2.AppUtils.darkenColor(primaryColor,0.2));
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Up navigation sets RESULT_OK with a "result" extra before finishing; other items use the
     * default handling.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                final Intent intent = new Intent();
                intent.putExtra("result", "hihi");
                setResult(RESULT_OK, intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Code 0 with a non-null list goes through handlePurchases with acknowledgement, and code -1
     * shows a retry toast. Any other code is ignored.
     */
    @Override
    public void p(@NonNull g_2 billingResult, @Nullable List<h_2> productList) {
        try {
            if (billingResult.a == 0 && productList != null) {
                handlePurchases(productList,true);
            } else if (billingResult.a == -1) {
                Toast.makeText(this, "Please Try again, service disconnceted", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
