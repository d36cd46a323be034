/*
 * Application entry point that holds process-wide state, reached through the static getInstance:
 * the account list, the user and mail SQLite helpers, and a bounded queue of Runnables. onCreate
 * records the instance and calls start only when the storage or media permissions for the running
 * Android version are already granted. start opens the databases, refreshes the accounts, loads
 * settings and launches the background service, at most once per process. Until start has run, the
 * database getters return null.
 */
package com.dallavan.app.mail.mailclient;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import androidx.multidex.MultiDex;

import com.dallavan.app.mail.mailclient.activities.SettingActivity;
import com.dallavan.app.mail.mailclient.base.BaseApplication;
import com.dallavan.app.mail.mailclient.jobs.SyncJobCreator;
import com.dallavan.app.mail.mailclient.model.MailSQLite;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserSQLite;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.service.BackgroundFixedService;
import com.dallavan.app.mail.mailclient.service.LoadingService;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.core.BUtils;
import com.dallavan.core.adv2.AdmobManager;
import com.evernote.android.job.JobManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class MainApplication extends BaseApplication {
    private static final String TAG = "MainApplication";
    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    public static MainApplication application;
    private ArrayList<UserWrapper> listAccounts = new ArrayList<>();
    private UserSQLite userSqLite;
    private MailSQLite mailSqLite = null;

    private boolean isStart = false;
    /**
     * Holds at most 1024 tasks: put waits when the queue is full, while offer returns false.
     */
    private final BlockingQueue<Runnable> runAbles = new ArrayBlockingQueue<>(1024);

    public static MainApplication getInstance() {
        return application;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, lets classes in secondary dex files load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SharedPrefUtil is initialized before the instance is published, so code that reaches the
        // application through getInstance finds preferences ready.
        SharedPrefUtil.init(getApplicationContext());
        application = this;
        String[] permission;
        // API 33 and up checks the media read permissions, API 30–32 only external read, and older
        // versions both read and write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = new String[]{
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                permission = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                };
            } else {
                permission = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
            }
        }
        // The permission array is used only in this branch. Below API 30 the job creator is
        // registered and read/write permissions are checked directly instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (BUtils.hasPermissions(getApplicationContext(), permission)) {
                start();
            }
        } else {
            JobManager.create(this).addJobCreator(new SyncJobCreator());
            if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                start();
            }
        }

    }

    @Override
    public void initAdmob() {
        new AdmobManager.AdmobBuilder(this)
                .hasAppOpenAd(false)
                .withInterstitialId(getString(R.string.full_admob))
                .withNativeId(getString(R.string.ad_native_id))
                .withAdIntervalTime(20)
                .build();
    }

    @Override
    public void onTerminate() {
        Flog.d(TAG, "for App:");
        // Android calls onTerminate only in emulated process environments, not on production
        // devices, so this cleanup normally does not run.
        for (UserWrapper userWrapper : listAccounts) {
            if (userWrapper != null) {
                userWrapper.disAllConnection();
            }
        }
        super.onTerminate();
    }

    private boolean checkPermission(String permission) {
        int permissionCheck = checkCallingOrSelfPermission(permission);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    public void start() {
        // isStart is set only after every step succeeds, so if a step throws, the next call runs
        // them all again.
        if (isStart) return;
        initSqlite();
        AppUtils.updateAccounts();
        SettingActivity.loadSetting(this);
        openService();
        isStart = true;
    }

    private void openService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, BackgroundFixedService.class);
            // A failed foreground service start is only printed, so the service simply does not
            // run.
            try {
                startForegroundService(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            startService(new Intent(this, LoadingService.class));
        }
    }


    private final String NAME_FLAGGED_FOLDER = ".flagged";

    private void initSqlite() {
        // Used only for logging; the databases are actually opened inside external_root.
        String databasePath = getApplicationContext().getDatabasePath("USER.db").getPath();
        Flog.d(TAG, "databasePath=" + databasePath);
        // Below Android 11 the databases stay in the app's internal storage, which no other app reads.
        File external_root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new File(getExternalCacheDir(), ".bsoftmail") : new File(getFilesDir(), ".bsoftmail");
        // Delete folder old when install new
        if (isInstallNewApp()) {
            // Only direct entries are deleted; File.delete fails on a non-empty subdirectory, and
            // that false result is just logged.
            if (external_root.exists() && external_root.isDirectory()) {
                String[] files = external_root.list();
                for (int i = 0, len = files.length; i < len; i++) {
                    boolean success = new File(external_root, files[i]).delete();
                    Flog.d(TAG, "delete file sqlite " + i + "=" + success);
                }
            }
            // Creating the marker makes later launches skip this cleanup.
            createFlagedFile();
        }

        // mkdirs returns false when the folder already exists; the result is only logged.
        boolean success = external_root.mkdirs();
        String external_db = external_root.getAbsolutePath();
        Flog.d(TAG, "external_db=" + external_db + "_success=" + success + "_exists=" + external_root.exists());


        String user_database = external_db + File.separator + "USER.db";
        String mail_database = external_db + File.separator + "MAIL.db";

        // Both helpers use the same version constant, and both files live in the same folder.
        openUserDb(getApplicationContext(), user_database);
        openMailDb(getApplicationContext(), mail_database);
    }

    private boolean isInstallNewApp() {
        // The marker folder sits in internal files storage, which Android removes on uninstall or
        // clear-data, so its absence marks a fresh start.
        File flagedFile = new File(getFilesDir(), NAME_FLAGGED_FOLDER);
        return !flagedFile.exists();
    }

    private void createFlagedFile() {
        boolean success = new File(getFilesDir(), NAME_FLAGGED_FOLDER).mkdirs();
        Flog.d(TAG, "create file=" + success);
    }

    public ArrayList<UserWrapper> getListAccounts() {
        return listAccounts;
    }

    /**
     * Replaces the reference; a caller still holding the list returned earlier by getListAccounts
     * keeps the old list.
     */
    public void setListAccounts(ArrayList<UserWrapper> listAccounts) {
        this.listAccounts = listAccounts;
    }

    public void openUserDb(Context ctx, String database) {
        this.userSqLite = new UserSQLite(ctx, database, null, Contants.INT_DATABASE_VERSION);
    }

    public SQLiteOpenHelper getSqliteDbUser() {
        return this.userSqLite;
    }

    public SQLiteOpenHelper getSqliteDbMail() {
        return this.mailSqLite;
    }

    public void openMailDb(Context ctx, String database) {
        this.mailSqLite = new MailSQLite(ctx, database, null, Contants.INT_DATABASE_VERSION);
    }

    public BlockingQueue<Runnable> getRunAbles() {
        return runAbles;
    }

    public User getCurrentAccount() {
        // Returns null for a null or empty list, otherwise the first account.
        if (this.listAccounts == null || this.listAccounts.size() <= 0) return null;
        return this.listAccounts.get(0);
    }
}
