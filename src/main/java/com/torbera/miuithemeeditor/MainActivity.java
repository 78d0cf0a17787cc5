package com.torbera.miuithemeeditor;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * The app's one activity. It holds the state every screen shares in statics and shows one
 * fragment at a time in R.id.fragment_container, starting with LoadingFragment.
 */
public class MainActivity extends FragmentActivity {
    static AppData appData;
    static ThemeData themeData;
    static Description description;
    /**
     * True while LoadingFragment's Initializer run is going on.
     */
    static boolean loading;
    /**
     * The ad shown after Start; null while none is loaded.
     */
    InterstitialAd startInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Prefs.init(getApplicationContext());
        // A recreated activity keeps the shared state and its fragments. The state is set up
        // again when the process was restarted, and then loading starts over.
        if (savedInstanceState == null || appData == null) {
            appData = new AppData(this);
            themeData = new ThemeData();
            description = new Description();
            setFragment(new LoadingFragment(), false);
        }
    }

    void loadStartInterstitial() {
        startInterstitial = InterstitialAd.load(this);
    }

    /**
     * Replaces the shown fragment. Callable from any thread: worker threads call it when their
     * work ends. State loss is allowed, so a screen change that comes while the app is in the
     * background does not throw.
     */
    void setFragment(Fragment fragment, boolean addToBackStack) {
        runOnUiThread(() -> {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commitAllowingStateLoss();
        });
    }
}
