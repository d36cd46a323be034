/*
 * Application object holding process-wide state the activities share: the registry of live
 * BaseActivity instances, and one EventBus that BaseActivity.showResult posts on. The application
 * registers itself on that bus when constructed, with onMessageEvent as its subscriber method, and
 * unregisters in onTerminate.
 */
package com.dallavan.app.mail.mailclient.base;

import android.os.Message;

import com.dallavan.app.mail.mailclient.MyApplicationKT;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BaseApplication extends MyApplicationKT {
    /**
     * Live BaseActivity instances, added in onCreate and removed by tag in onDestroy.
     */
    public static ArrayList<BaseActivity> list = new ArrayList<>();
    public static EventBus applicationEventBus = new EventBus();
    @Override
    public void initAdmob() {
    }

    public BaseApplication() {
        applicationEventBus.register(this);
    }

    @Override
    public void onTerminate() {
        applicationEventBus.unregister(this);
        super.onTerminate();
    }

    @Subscribe
    public void onMessageEvent(Message event) {
    }
}
