/*
 * Records analytics events to a local log file so they can be exported and inspected; it is active
 * only when the additionalConfig flag exportLogEvent is true. A process-wide singleton is set up
 * through init, which resolves the file path under the cache directory, starts a background thread
 * that drains a queue, and can overlay a translucent Send Logs button. writeEvent turns each event
 * into a one-line JSON record and queues it; the logger thread appends the records to the file.
 * getEventsFromLogFile reads the records back, filtered by agent and event name. Until init
 * enables logging, every write is dropped.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPEventsFileHandler {

    private static final String TAG = TTPEventsFileHandler.class.getName();
    /**
     * Created lazily under the class lock by getInstance; the constructor is private.
     */
    private static TTPEventsFileHandler INSTANCE;

    /**
     * Agent labels that callers store in each record's agent field; getEventsFromLogFile matches
     * records against them.
     */
    public static final String AGENT_FIREBASE = "Firebase";
    public static final String AGENT_APPS_FLYER = "AppsFlyer";
    public static final String AGENT_ADJUST = "Adjust";
    public static final String AGENT_FIREBASE_USER_PROPERTIES = "FirebaseUserProperties";

    private static final String TTP_EVENTS_LOG_FILE = "ttp-analytics-events.log";

    private String mAppId;
    private String mFilePath;
    private TTPFileUtils mFileUtils;
    private DateTimeFormatter mDateFormatter;
    /**
     * Stays false until init reads exportLogEvent, and writeEvent returns early while it is false.
     */
    private boolean mIsEnabled;
    /**
     * Null until init enables logging, so writeEvent checks it before putting.
     */
    private LinkedBlockingQueue<String> mQueue;
    private Activity mActivity;
    private boolean mShowExportButton = false;
    /**
     * The overlay button currently shown; null means none, which lets addExportLogButton build a
     * new one.
     */
    private Button mExportEventButton;

    private TTPEventsFileHandler() {
    }

    /**
     * Synchronizing on the class keeps two first callers from creating two instances.
     */
    public static TTPEventsFileHandler getInstance() {
        synchronized (TTPEventsFileHandler.class) {
            if (INSTANCE == null) {
                INSTANCE = new TTPEventsFileHandler();
            }

            return INSTANCE;
        }
    }

    public void init(@NonNull TTPServiceManager.ServiceMap services) {
        Log.d(TAG, "init");
        final TTPConfiguration config = services.getService(TTPConfiguration.class);

        JSONObject additionalConfig = config.getConfiguration("additionalConfig");
        mIsEnabled = additionalConfig.optBoolean("exportLogEvent", false);

        // When logging is disabled, init returns before any file, queue, thread or button exists,
        // so later writes are no-ops and reads return an empty events list.
        if (!mIsEnabled) {
            return;
        }

        // Once export is enabled, the button is shown unless the config turns it off.
        mShowExportButton = additionalConfig.optBoolean("addExportLogsButton", true);

        Log.d(TAG, "init - exportLogEvent true, addExportLogsButtonFlag=" + mShowExportButton);
        final TTPAppInfo appInfo = services.getService(TTPAppInfo.class);
        // Example: a cache dir of /data/cache gives
        // /data/cache/ttp/analytics/ttp-analytics-events.log.
        mFilePath = appInfo.getCacheDir() + "/ttp/analytics/" + TTP_EVENTS_LOG_FILE;
        mAppId = appInfo.getAppId();
        mFileUtils = new TTPFileUtils();
        // Creates the ttp/analytics parent directory so that appends have a place to write to.
        mFileUtils.makeDir(new File(mFilePath).getParent());
        // Millisecond timestamps with a numeric zone offset; Locale.US keeps the output the same
        // whatever the device locale.
        mDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withLocale(Locale.US);
        // The queue must exist before the logger thread starts, because the thread calls take on
        // it at once.
        mQueue = new LinkedBlockingQueue<>();
        new Thread(new TTPEventsFileHandler.EventLogger()).start();
        // Must be set before addExportLogButton runs, because that method posts its work to this
        // activity's UI thread.
        mActivity = appInfo.getActivity();

        if (mShowExportButton) {
            addExportLogButton();
        }

        TTPAppLifeCycleMgr appLifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                super.onResume(sessionState);

                if (mShowExportButton) {
                    // Each resume creates a new Timer thread, which ends after its one task.
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            addExportLogButton();
                            timer.cancel();
                        }
                    };
                    // Re-adds the button 3000 ms after resume; if a button still exists,
                    // addExportLogButton returns at once.
                    timer.schedule(task, 3000);
                }
            }

            @Override
            public void onPaused() {
                // Clearing the field lets addExportLogButton build a new button on the next
                // resume. The button's overlay layout goes with it.
                if (mExportEventButton != null) {
                    // The button's parent is the RelativeLayout overlay, and the overlay's parent
                    // is the activity content view.
                    ViewGroup buttonsLayout = (ViewGroup) mExportEventButton.getParent();
                    ((ViewGroup) buttonsLayout.getParent()).removeView(buttonsLayout);
                    mExportEventButton = null;
                }
            }
        });
    }

    /**
     * Builds a record {timeStamp, agent, eventName, eventParams} and queues it for the logger
     * thread, so the caller does no file IO; the queue is unbounded, so put does not wait for
     * space.
     */
    public void writeEvent(@NonNull final String eventName,
                           @NonNull final String agent,
                           @NonNull final JSONObject eventParams) {
        if (!mIsEnabled) {
            return;
        }

        try {
            String timeStamp = new DateTime().toString(mDateFormatter);
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("timeStamp", timeStamp);
            jsonObject.put("agent", agent);
            jsonObject.put("eventName", eventName);
            jsonObject.put("eventParams", eventParams);
            final String json = jsonObject.toString();
            Log.d(TAG, "writeEvent: " + json);

            // Read into a local so that the null check and the put use the same reference.
            LinkedBlockingQueue<String> queue = mQueue;
            if (queue != null) {
                queue.put(json);
            }
        } catch (InterruptedException | JSONException e) {
            // Failures are only logged, and the event is dropped.
            Log.d(TAG, "writeEvent: " + e.getMessage());
        }
    }

    /**
     * Converts the map with new JSONObject and delegates to the JSONObject overload.
     */
    public void writeEvent(@NonNull final String eventName,
                           @NonNull final String agent,
                           @NonNull final Map<String, Object> eventParams) {
        writeEvent(eventName, agent, new JSONObject(eventParams));
    }

    /**
     * take blocks until an event arrives, so the loop waits instead of spinning; take never
     * returns null, so only an interrupt ends the loop.
     */
    private class EventLogger implements Runnable {
        @Override
        public void run() {
            try {
                String event;
                while ((event = mQueue.take()) != null) {
                    Log.d(TAG, "eventLogger: " + event);
                    synchronizedWrite(event);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns early while a button exists; otherwise it builds the overlay on the UI thread, since
     * views may only be changed there.
     */
    private void addExportLogButton() {
        if (mExportEventButton != null) {
            return;
        }

        mActivity.runOnUiThread(() -> {
            mExportEventButton = new Button(mActivity);
            mExportEventButton.setText("Send Logs");

            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;

            ViewGroup parentContainer = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            RelativeLayout buttonsLayout = new RelativeLayout(mActivity);
            RelativeLayout.LayoutParams buttonsLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            buttonsLayout.setLayoutParams(buttonsLayoutParam);

            // The button is half the screen wide and an eighth of it high, pushed right by half
            // the width and down by a quarter of the height: on a 1080x1920 screen it is 540x240
            // at left 540, top 480.
            RelativeLayout.LayoutParams sdkButtonLayoutParam = new RelativeLayout.LayoutParams(
                    width / 2,
                    height / 8);

            sdkButtonLayoutParam.setMargins(width / 2, height / 4, 0, 0);
            mExportEventButton.setLayoutParams(sdkButtonLayoutParam);
            // Alpha 0.2 leaves the button mostly see-through over the app content.
            mExportEventButton.setAlpha(0.2f);
            mExportEventButton.setOnClickListener(view -> synchronizedShare(mActivity));

            // Each call adds a new full-screen overlay layout to the content view; pausing removes it.
            parentContainer.addView(buttonsLayout);
            buttonsLayout.addView(mExportEventButton);
        });
    }

    /**
     * Holds the object lock that getEventsFromLogFile also takes, so a read never overlaps an
     * append.
     */
    private synchronized void synchronizedWrite(@NonNull final String event) {
        mFileUtils.appendLine(mFilePath, event);
    }

    private synchronized void synchronizedShare(@NonNull final Activity activity) {
        File file = new File(mFilePath);
        // The authority is the app ID plus .clik.fileprovider and must match a declared
        // FileProvider; otherwise getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(activity, mAppId + ".clik.fileprovider", file);
        Log.d(TAG, "share file: " + fileUri.toString());
        // Opens the system chooser to send the log as a plain-text stream.
        new ShareCompat.IntentBuilder(activity)
                .setType("text/plain")
                .setStream(fileUri)
                .startChooser();
    }

    /**
     * Returns {"events":[...]} with the records, in file order, whose agent and eventName both
     * match exactly.
     */
    public synchronized String getEventsFromLogFile(@NonNull final String agent,
                                                    @NonNull final String eventName) {
        Log.d(TAG, "getEventsFromLogFile:agent=" + agent + " eventName=" + eventName);
        // No file helper (logging never enabled) or no events written yet gives an empty list.
        String logs = mFileUtils != null ? mFileUtils.getStringFromFile(mFilePath) : null;
        String[] lines = logs == null || logs.isEmpty() ? new String[0] : logs.split("\n");
        JSONObject jsonObject = new JSONObject();
        JSONArray events = new JSONArray();
        try {
            for (String line : lines) {
                // A line that is not valid JSON throws and stops the scan; the events key is then
                // never set, and the result is {}.
                JSONObject jsonTmpObject = new JSONObject(line);
                String logAgent = jsonTmpObject.optString("agent");
                String logEventName = jsonTmpObject.optString("eventName");

                if (logAgent.equals(agent) && logEventName.equals(eventName)) {
                    Log.d(TAG, "getEventsFromLogFile: " + jsonTmpObject);
                    events.put(jsonTmpObject);
                }
            }

            jsonObject.put("events", events);
        } catch (JSONException e) {
            Log.d(TAG, "getEventsFromLogFile: " + e.getMessage());
        }

        return jsonObject.toString();
    }
}
