/*
 * Runs an incremental mail search for the current account and shows the results in the inherited
 * message list. Each edit of the search box restarts a one-second wait on the binding executor.
 * When that wait ends with isBound still set, a SearchTask is started or re-keyed on the service
 * executor, and it is handed the shared queue. The run loop, started on the main executor once the
 * adapter exists, takes messages from that queue and posts each one to the UI thread. The task's
 * callbacks set isLoaded, which allows a pull-to-load-more restart, and stopBackGround closes the
 * task and interrupts the consumer.
 */
package com.dallavan.app.mail.mailclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.activities.MainActivity;
import com.dallavan.app.mail.mailclient.adapters.MessageAdapter;
import com.dallavan.app.mail.mailclient.adapters.RecyclerItemTouchHelper;
import com.dallavan.app.mail.mailclient.base.AllExceptions;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.tasks.SearchTask;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.FirebaseHelper;
import com.dallavan.app.mail.mailclient.utils.UXUtils;
import com.dallavan.app.mail.mailclient.views.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own click listener, text watcher, queue consumer and search listener, so the fields
 * below are shared between the UI thread and three executors.
 */
public class SearchFragment extends MainFragment implements View.OnClickListener,
        TextWatcher, Runnable, SearchTask.SearchListener {

    /**
     * Hand-off between the SearchTask, which receives it at construction, and run(); it holds at
     * most 1024 messages and is cleared each time a search is submitted.
     */
    private final BlockingQueue<MessageView> queue = new ArrayBlockingQueue<MessageView>(1024);

    private EditText edtSearch = null;
    private ImageView ivBack = null;
    private ImageView ivCancel = null;
    private View search = null;
    /**
     * service runs the SearchTask, main runs the queue consumer and binding runs the wait before a
     * search; service and binding are replaced with fresh executors when restarted, because a
     * shut-down executor rejects new work.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    private ExecutorService main = Executors.newSingleThreadExecutor();
    private ExecutorService binding = Executors.newSingleThreadExecutor();
    private SearchTask task = null;
    private ProgressBar progressBar = null;
    /**
     * Set by afterTextChanged for non-blank text and cleared by beforeTextChanged and by the
     * worker that acts on it, so only the worker scheduled after the last edit starts a search;
     * guarded by the fragment's monitor.
     */
    private boolean isBound = false;
    /**
     * True after the search reports success or error, or after cancel; onLoadMore restarts only
     * while it is true and clears it at once.
     */
    private boolean isLoaded = false;
    private static final int INT_VIEW_SEARCH_EMAIL = 3000;
    private static final String STRING_EMAIL_REMOVE = "email.remove";
    private InputMethodManager input = null;

    @Override
    protected void initViews(View view) throws AllExceptions {
        super.initViews(view);
        // The drawer stays locked while this screen exists; onDestroyView unlocks it.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).lockDrawerLayout();
        }
        ivBack = view.findViewById(R.id.iv_back);
        ivCancel = view.findViewById(R.id.iv_cancel);
        edtSearch = view.findViewById(R.id.tv_search);
        search = view.findViewById(R.id.toolbar);
        progressBar = view.findViewById(R.id.pro_load);
        // The bar spins without a value and stays hidden until a search starts.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        view.findViewById(R.id.fab_send).setVisibility(View.GONE);
        UXUtils.applyColor(mContext, view.findViewById(R.id.toolbar), progressBar);
        FirebaseHelper.logEvent("on_screen_search");
    }

    @Override
    public void onResume() {
        super.onResume();
        autoSelect();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).unlockDrawerLayout();
        }
    }

    private void autoSelect() {
        // Runs 200 ms later on the main looper, by which time the fragment may be detached.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            edtSearch.setFocusableInTouchMode(true);
            edtSearch.setFocusable(true);
            edtSearch.requestFocus();
            // Focus is requested before this check, so a detached fragment still focuses the box
            // but shows no keyboard.
            if (getContext() == null) return;
            // Kept for onPause, actionBack and OnSuccess to hide the keyboard; it stays null until
            // this first runs.
            input = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) {
                input.showSoftInput(edtSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    @Override
    protected void initActions() throws AllExceptions {
        super.initActions();
        ivBack.setOnClickListener(this);
        edtSearch.addTextChangedListener(this);
        ivCancel.setOnClickListener(this);
        // The keyboard's search key starts the wait directly, without afterTextChanged, so a
        // search runs only if isBound is still set from the last edit.
        edtSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onBinding();
                return true;
            }
            return false;
        });
    }

    @Override
    public void initAdapter() {
        // list is shared by the adapter, run() and the search callbacks; long-press is turned off
        // for search results.
        messageAdapter = new MessageAdapter(list, getContext())
                .setListener(this)
                .setLongClick(false);
        // One swipe helper per direction, both reporting to this fragment, each attached to the
        // same RecyclerView.
        itemTouchRight = new RecyclerItemTouchHelper(0, ItemTouchHelper.RIGHT,
                this);
        itemTouchLeft = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT,
                this);
        new ItemTouchHelper(itemTouchRight).attachToRecyclerView(recyclerView.getRecyclerView());
        new ItemTouchHelper(itemTouchLeft).attachToRecyclerView(recyclerView.getRecyclerView());
        recyclerView.getRecyclerView().setLayoutManager(new WrapContentLinearLayoutManager(mContext));
        recyclerView.setOnPullLoadMoreListener(this);
        recyclerView.setFooterViewText(getString(R.string.loading));
        recyclerView.setAdapter(messageAdapter);
        // Starts the queue consumer once, here, after the adapter it notifies exists.
        main.submit(this);
    }

    @Override
    public void onLoadMore() {
        // Stopping the old executor and resubmitting happen off the UI thread; view changes are
        // posted back.
        new Thread(() -> {
            // Clearing isLoaded right away means a second pull before the next success or error
            // does nothing.
            if (isLoaded) {
                if (task != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        progressBar.setVisibility(View.VISIBLE);
                        recyclerView.setPullLoadMoreCompleted();
                    });
                    isLoaded = false;
                    // The same task object is stopped, its executor interrupted, then re-keyed
                    // with the current text and submitted on a new executor.
                    task.setStop(true);
                    if (service != null) {
                        if (!service.isShutdown())
                            service.shutdownNow();
                    }
                    task.setKeyWord(edtSearch.getText().toString());
                    task.setStop(false);
                    service = Executors.newSingleThreadExecutor();
                    service.submit(task);
                    queue.clear();
                }
            }
        }).start();
        // The pull indicator is completed after 300 ms whether or not a restart happened.
        new Handler(Looper.getMainLooper()).postDelayed(() -> recyclerView.setPullLoadMoreCompleted(), 300);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (input != null)
            input.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
    }

    @Override
    public void onRefresh() {
        // Pull to refresh does not search again; it only ends the indicator.
        recyclerView.setPullLoadMoreCompleted();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setMainView(inflater.inflate(R.layout.fragment_search, container, false));
        // An AllExceptions from view lookup or listener setup is only printed, and the inflated
        // view is returned anyway.
        try {
            initViews(getMainView());
            initActions();
        } catch (AllExceptions allExceptions) {
            allExceptions.printStackTrace();
        }
        return getMainView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An empty listener makes the root clickable, so taps on its empty areas are consumed
        // instead of reaching views underneath.
        view.setOnClickListener(v -> { });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            actionBack();
        } else if (id == R.id.iv_cancel) {
            actionCancel();
        }
    }

    @Override
    public void actionState(String state, ArrayList<MessageView> messageViews) {
        // The filter id comes from the first message and is used for all of them; an empty list
        // does nothing.
        if (messageViews.isEmpty()) return;
        String filterId = messageViews.get(0).getFilter();
        // Any state other than task#delete, compared ignoring case, archives; super.service is the
        // parent's executor, not this class's search executor.
        if (state.equalsIgnoreCase("task#delete"))
            AppUtils.deleteItemMessage(messageViews, getUser(), filterId, this, super.service);
        else AppUtils.archiveMessage(messageViews, getUser(), filterId, this, super.service);
    }

    private void actionCancel() {
        // Clearing the text fires the watcher, but afterTextChanged ignores empty text, so no new
        // search is scheduled.
        edtSearch.setText("");
        ivCancel.setVisibility(View.GONE);
        list.clear();
        messageAdapter.notifyDataSetChanged();
        isLoaded = true;
        isBound = false;
        if (task != null)
            task.setStop(true);
        // shutdown() does not interrupt the running run(), which keeps taking from the queue; only
        // stopBackGround interrupts it.
        if (main != null)
            if (!main.isShutdown())
                main.shutdown();
        mTvNoEmail.setVisibility(View.GONE);
        mNoEmail.setVisibility(View.GONE);
    }

    /**
     * Closes the task and interrupts main, whose blocked queue.take() then throws and ends run()
     * through its catch.
     */
    public void stopBackGround() {
        if (task != null)
            task.close();
        if (main != null)
            main.shutdownNow();
    }

    private void actionBack() {
        stopBackGround();
        if (input != null)
            input.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
        AppUtils.postAllActivity(createMessenger(Contants.INT_REMOVE_SEARCH_FRAGMENT));
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Every edit first clears isBound, so a worker waking after an edit that leaves the box
        // blank does nothing.
        synchronized (this) {
            isBound = false;
        }
    }

    @Override
    public void cancelOptionMenu() {
        super.cancelOptionMenu();
        // Brings the search toolbar back when the option menu is cancelled.
        search.setVisibility(View.VISIBLE);
    }

    @Override
    public void afterTextChanged(Editable s) {
        synchronized (this) {
            // Whitespace-only text counts as empty: the cancel button stays as it is and no search
            // is scheduled.
            if (!edtSearch.getText().toString().trim().equalsIgnoreCase("")) {
                ivCancel.setVisibility(View.VISIBLE);
                isBound = true;
                // Shutting down the previous binding executor interrupts its sleeping worker,
                // which returns; this restarts the one-second wait on every keystroke. Example:
                // typing a, b, c 300 ms apart gives one search for abc, about a second after c.
                if (binding != null)
                    if (!binding.isShutdown())
                        binding.shutdownNow();
                if (service != null) {
                    if (!service.isShutdown()) {
                        if (task != null) {
                            task.reset();
                        }
                        service.isShutdown();
                    }
                }

                onBinding();
            }
        }
    }

    @Override
    void onBinding() {
        // A new executor each time, because afterTextChanged may have shut down the previous one.
        binding = Executors.newSingleThreadExecutor();
        binding.execute(() -> {
            // Wait for typing to settle before starting the search
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (SearchFragment.this) {
                // Checked again under the monitor after the wait, so a worker whose edit was
                // superseded or already handled does nothing.
                if (isBound) {
                    isBound = false;
                    isLoaded = false;
                    // The list is emptied on the main thread, where the adapter is told.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        list.clear();
                        progressBar.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        mTvNoEmail.setVisibility(View.INVISIBLE);
                        mNoEmail.setVisibility(View.INVISIBLE);
                        messageAdapter.notifyDataSetChanged();
                    });
                    User user = MainApplication.getInstance().getCurrentAccount();
                    // With no current account the flags are already cleared and the list emptying
                    // is already posted, but no task runs.
                    if (user == null) return;
                    if (task != null)
                        task.setStop(true);
                    if (service != null) {
                        if (!service.isShutdown()) {
                            service.shutdownNow();
                        }
                    }
                    // One SearchTask is created and then reused for every later search, with its
                    // keyword replaced and stop flag reset; it keeps the user and queue given at
                    // creation.
                    if (task == null) {
                        task = new SearchTask(edtSearch.getText().toString(), user, queue)
                                .setListener(SearchFragment.this);
                    } else {
                        task.setKeyWord(edtSearch.getText().toString());
                        task.setStop(false);
                    }
                    service = Executors.newSingleThreadExecutor();
                    service.submit(task);
                    queue.clear();
                }
            }
        });
    }

    @Override
    public void run() {
        try {
            while (true) {
                // take() blocks until a message is available and throws once main is shut down
                // with interruption, which ends the loop through the catch below.
                MessageView messageView = queue.take();
                if (messageView == null) break;
                // Messages equal to one already in the list are not added again. The list is
                // checked and changed on the main thread, where the adapter is told.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (checkDuplicate(messageView)) {
                        list.add(messageView);
                        if (messageAdapter != null)
                            messageAdapter.notifyItemInserted(list.size() - 1);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan using equals, so each insert costs a pass over the current list; returns true
     * when the message is new.
     */
    private boolean checkDuplicate(MessageView message) {
        for (MessageView messageView : list) {
            if (message.equals(messageView)) return false;
        }
        return true;
    }

    @Override
    public void OnSuccess() {
        // Set before the UI post, so a pull arriving meanwhile may already restart the search.
        isLoaded = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            progressBar.setVisibility(View.GONE);
            if (recyclerView.isLoadMore()) {
                recyclerView.setPullLoadMoreCompleted();
            }
            // The keyboard is hidden only when results exist, so an empty search leaves it open
            // for a new query.
            actionNoEmail();
            if (list != null) {
                if (!list.isEmpty())
                    if (input != null)
                        input.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
            }
        });
    }

    /**
     * Does nothing; the list is filled only from the queue in run().
     */
    @Override
    public void OnSuccess(MessageView messageView) {

    }

    @Override
    public void OnError(Exception e) {
        e.printStackTrace();
        // As on success: the progress stops and the next pull may restart the search.
        isLoaded = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            progressBar.setVisibility(View.GONE);
            if (recyclerView.isLoadMore()) {
                recyclerView.setPullLoadMoreCompleted();
            }
        });
    }

    @Override
    public void onItemLoaded(MessageView message) {

    }
}
