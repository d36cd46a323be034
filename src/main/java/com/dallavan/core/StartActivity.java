/*
 * Abstract splash screen: it runs initDataInBackground off the main thread, then either waits for
 * an AdmobManager ad callback or moves on after a short delay. The nextScene flag guards every
 * route, so the subclass's nextScene runs at most once. While the activity is stopped, a ready
 * transition is deferred through isStartNextScene and replayed 300 ms after onStart. fullAdShowing
 * is set when an ad covers the screen and makes the load callbacks return early; after that,
 * onAdClosed reposting the timeout runnable is the way out.
 */
package com.dallavan.core;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.dallavan.core.adv2.AdmobManager;
import com.dallavan.core.adv2.BInterstitialAd;
import com.dallavan.core.adv2.BaseAd;

public abstract class StartActivity extends AppCompatActivity implements BaseAd.IAdCallback {
    private static final String TAG = "StartActivity";

    /**
     * Ten seconds; setup posts the timeout runnable with this delay so the screen moves on without
     * an ad.
     */
    private static final long REQUEST_TIME_OUT = 10000;

    private AsyncTask<Void, Void, Void> mTask;
    /**
     * Created while the activity is constructed on the main thread, so the posted runnables run
     * there.
     */
    private Handler handlerTimeOut = new Handler();
    private boolean nextScene = false;
    private boolean isForeground = true;
    private boolean fullAdShowing = false;

    private boolean isStartNextScene = false;

    /**
     * Locks the activity itself, the same monitor onAdLoaded and onAdFailedToLoad use, because a
     * lambda's this is the enclosing instance. Clearing the AdmobManager listener stops further
     * callbacks to this activity once it moves on.
     */
    private Runnable runnableTimeOut = () -> {
        synchronized (this) {
            if (isForeground) {
                if (!nextScene) {
                    nextScene = true;
                    AdmobManager.getInstance().setAdListener(null);
                    nextScene();
                }
            } else {
                // Defer until the activity comes back to the foreground
                isStartNextScene = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        // Loading starts before this activity registers as listener, so callbacks that arrive in
        // between are not delivered here.
        AdmobManager.getInstance().load();
        AdmobManager.getInstance().setAdListener(this);

        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isForeground = true;

        if (isStartNextScene) {
            isStartNextScene = false;
            // Replays a transition that was deferred while the activity was stopped.
            handlerTimeOut.postDelayed(runnableTimeOut, 300);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isForeground = false;
    }

    /**
     * onPostExecute runs on the main thread, so loadInterstitialAd runs there after the background
     * work finishes. THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead
     * of queuing it behind them.
     */
    protected void init() {
        mTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                initDataInBackground();
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                loadInterstitialAd();
            }
        };
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void loadInterstitialAd() {
        // Example: a stored count of 2 passes 2 < 3, writes 3 and moves on after 1 s; on the next
        // launch 3 is not below 3, so setup() waits for an ad unless ads are disabled.
        int launchCount = PreferenceHelper.getLaunchAppCount(this);
        // The launch counter only grows until ads start being waited for
        if (AdmobManager.isDisableAd(this) || launchCount < 3) {
            PreferenceHelper.setLaunchAppCount(this, ++launchCount);
            // If a full-screen ad is already showing, the 1 s advance does nothing and the listener
            // stays, so that ad's onAdClosed moves on.
            if (!fullAdShowing) {
                AdmobManager.getInstance().setAdListener(null);
            }
            // Moves on 1000 ms later, unless a full-screen ad is showing or another route has
            // already moved on.
            new Handler().postDelayed(() -> {
                if (!fullAdShowing && !nextScene) {
                    nextScene = true;
                    nextScene();
                }
            }, 1000);
        } else {
            setup();
        }
    }

    /**
     * Posts the 10 s timeout, then cancels it at once when getAdCounter() is above zero; in that
     * case only the ad callbacks can move the screen on.
     */
    private void setup() {
        handlerTimeOut.postDelayed(runnableTimeOut, REQUEST_TIME_OUT);

        if (AdmobManager.getInstance().getAdCounter() > 0) {
            handlerTimeOut.removeCallbacks(runnableTimeOut);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cancels the pending timeout so the screen does not move on underneath a full-screen ad.
     */
    @Override
    public void onAdShowingOnScreenContent(Object ad) {
        Log.d(TAG, "onAdShowingOnScreenContent");

        fullAdShowing = true;
        handlerTimeOut.removeCallbacks(runnableTimeOut);
    }

    @Override
    public void onAdClosed(Object ad) {
        // fullAdShowing stays true here, so later load callbacks return early and this reposted
        // runnable moves the screen on after 300 ms.
        handlerTimeOut.postDelayed(runnableTimeOut, 300);
    }

    @Override
    public void onAdLoaded(Object ad) {
        if (fullAdShowing) {
            return;
        }
        // The pending timeout is cancelled before moving on directly, so it cannot fire again.
        handlerTimeOut.removeCallbacks(runnableTimeOut);
        synchronized (this) {
            if (isForeground) {
                if (!nextScene) {
                    nextScene = true;
                    AdmobManager.getInstance().setAdListener(null);
                    nextScene();
                }
            } else {
                isStartNextScene = true;
            }
        }
    }

    @Override
    public void onAdFailedToLoad(Object ad, int errorCode) {
        if (fullAdShowing) {
            return;
        }
        // Only interstitial failures move the screen on; failures of other ad types leave any
        // pending timeout running.
        if (ad instanceof BInterstitialAd) {
            handlerTimeOut.removeCallbacks(runnableTimeOut);
            synchronized (this) {
                if (isForeground) {
                    if (!nextScene) {
                        nextScene = true;
                        AdmobManager.getInstance().setAdListener(null);
                        nextScene();
                    }
                } else {
                    isStartNextScene = true;
                }
            }
        }
    }

    protected abstract int getLayoutResId();

    protected abstract void initDataInBackground();

    public abstract void nextScene();

    /**
     * Reward callbacks have empty bodies; they exist only to satisfy BaseAd.IAdCallback.
     */
    @Override
    public void onRewardedAdFailedToShow(String message) {
    }

    @Override
    public void onUserEarnedReward() {
    }
}
