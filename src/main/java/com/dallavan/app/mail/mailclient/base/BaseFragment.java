/*
 * Base fragment that shows a view supplied beforehand through setMainView and passes events over
 * two buses. onAttach registers the fragment on its own EventBus and onDetach unregisters it, so
 * subscriptions last only while it is attached. onCreateView runs the subclass hooks in a fixed
 * order: initViews, then initActions, then initData. sendMessenger wraps an int code in a Message
 * and posts it to the application-wide bus, showing an error text if posting fails.
 */
package com.dallavan.app.mail.mailclient.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Subclasses must call setMainView before the view is created, because onCreateView returns the
 * stored view and does not inflate one.
 */
public abstract class BaseFragment extends Fragment {

    protected FragmentManager manager = null;
    protected FragmentActivity mContext;
    private EventBus eventBus = new EventBus();
    private View mainView = null;

    public void setManager(FragmentManager manager) {
        this.manager = manager;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public FragmentManager getManager() {
        return manager;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public View getMainView() {
        return mainView;
    }

    public void setMainView(View mainView) {
        this.mainView = mainView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: actions and data setup can rely on views that initViews has already
        // looked up.
        try {
            initViews(getMainView());
            initActions();
            initData();
        } catch (AllExceptions e) {
            e.getMessage();
        }
        return getMainView();
    }

    /**
     * Looks the id up inside the stored main view, so it works before the framework has attached
     * that view.
     */
    public View getView(int id) throws AllExceptions {
        return getMainView().findViewById(id);
    }

    abstract protected void initViews(View view) throws AllExceptions;

    abstract protected void initActions() throws AllExceptions;

    abstract protected void initData() throws AllExceptions;

    @Override
    public void onDetach() {
        eventBus.unregister(this);
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        eventBus.register(this);
        // The host must be a FragmentActivity, or this cast throws.
        mContext = (FragmentActivity) context;
    }

    @Subscribe
    public void onEvent(Message messenger) throws AllExceptions {
    }

    public void sendMessenger(int what) {
        showResult(createMessenger(what));
    }

    public Message createMessenger(int what) {
        Message messenger = new Message();
        messenger.what = what;
        return messenger;
    }

    /**
     * The fallback error text appears only when AppUtils.postMessenger returns false.
     */
    public void showResult(Message message) {
        if (!AppUtils.postMessenger(BaseApplication.applicationEventBus, message)) {
            showMess(getString(R.string.error), false);
        }
    }


    public void showMess(String mss, boolean isSuccess) {
        AppUtils.showMessenger(getContext(), mss, isSuccess);
    }
}
