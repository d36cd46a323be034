/*
 * All database tasks share one worker thread, so they run one at a time in the order they were
 * submitted.
 */
package com.dallavan.app.mail.mailclient.tasks.db;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SQLThread {
    public static ExecutorService serviceSQL = Executors.newSingleThreadExecutor();
}
