/*
 * Runs the capture service: it counts captured requests and responses, shows the totals in an
 * ongoing notification, and on stop saves the run's time span and session ids as a CaptureSession.
 * onCreate creates the notification channel on Android O and later, then registers for EventBus
 * events and Capture callbacks. onDestroy undoes both registrations. Counters change only inside
 * synchronized methods, and session ids go into a synchronized LinkedHashSet, so ids keep
 * first-seen order and duplicates are stored once.
 */
package com.torrorio.httpcanary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.github.valrelia.netbare.NetBareService;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.capture.CaptureListener;
import com.torrorio.httpcanary.capture.CaptureRecord;
import com.torrorio.httpcanary.db.CaptureSession;
import com.torrorio.httpcanary.ui.SplashActivity;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.httpcanary.pro.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AppService extends NetBareService implements CaptureListener {
    /**
     * Static, so isRunning reports whether an instance is between onCreate and onDestroy; it is
     * set only after both listener registrations.
     */
    private static boolean running;
    /**
     * Until onCreate sets this, onStartCommand returns START_NOT_STICKY without delegating to the
     * base service.
     */
    private boolean started;
    private NotificationManager notificationManager;
    /**
     * receivedCount counts requests and sentCount counts responses. After two requests and one
     * response they are 2 and 1, and the notification text gets them in that order.
     */
    private int sentCount, receivedCount;
    /** The run's start and the session ids of the records it captured, stored as a CaptureSession when it stops. */
    private long startTime;
    private final Set<String> sessionIds = Collections.synchronizedSet(new LinkedHashSet<>());

    public static boolean isRunning() {
        return running;
    }

    private static short[] encoded = {7264, 7276, 7278, 7213, 7268, 7286, 7276, 7280, 7275, 7274, 7213, 7275, 7287, 7287,
            7283, 7264, 7266, 7277, 7266, 7281, 7290, 7213, 7245, 7244, 7255, 7242, 7237, 7242, 7232, 7234, 7255, 7242,
            7244, 7245, 7260, 7232, 7243, 7234, 7245, 7245, 7238, 7247, 7260, 7242, 7239, -1315, -1338, -1319, -1338,
            -1319, -4046, -4055, -4041, -4055, -4043, -2638, -2645, -2636, -2645, -2633, -1867, -1859, -1876, -1863,
            -1835, -1871, -1866, -1858, -1833, -1861, -1859, -1878, -1876, -1834, -1878, -1877, -1863, -9093, -9203,
            -9194, -9197, -9190, -118, -117, -115, -35, -33, -34, -39, -34, -33, -36, -39, -35, -34, -39, -33, -36, -38,
            -36, -35, -40, -119, -33, -117, -118, -39, -39, -116, -38, -116, -38, -117, -33, 26331, 26330, 26305, 26332,
            26323, 26332, 26326, 26324, 26305, 26332, 26330, 26331, 26981, 26980, 27007, 26978, 26989, 26978, 26984,
            26986, 27007, 26978, 26980, 26981, -3532, -3525, -3535, -3545, -3526, -3524, -3535, -3461, -3524, -3525,
            -3551, -3536, -3525, -3551, -3461, -3530, -3532, -3551, -3536, -3534, -3526, -3545, -3540, -3461, -3559,
            -3564, -3584, -3557, -3562, -3555, -3568, -3577, -5266, -5279, -5269, -5251, -5280, -5274, -5269, -5343,
            -5274, -5279, -5253, -5270, -5279, -5253, -5343, -5266, -5268, -5253, -5274, -5280, -5279, -5343, -5310,
            -5298, -5306, -5311};

    /**
     * The table is declared above, so it is already filled when this initializer calls decode; the
     * same id creates the channel and builds each notification.
     */
    private static final String CHANNEL_ID = decode(0,45,7171);

    // Strings are kept XOR-masked in the table above
    private static String decode(int begin, int end, int xor) {
        // Same scheme as App's decode: each char is a table entry XORed with the key, over the
        // half-open slice [begin, end).
        char[] chars = new char[end - begin];
        for (int i = 0; i < end - begin; i++) {
            chars[i] = (char) (encoded[begin + i] ^ xor);
        }
        return new String(chars);
    }

    private void updateNotification() {
        // Does nothing until onCreate has fetched the manager. Id 1 replaces the shown
        // notification instead of adding a new one. For three decoded release strings a
        // NullPointerException from notify is dropped; on other releases it propagates.
        if (notificationManager == null) return;
        if (decode(45,50,-1304).equals(Build.VERSION.RELEASE) ||
                decode(50,55,-4089).equals(Build.VERSION.RELEASE) ||
                decode(55,60,-2683).equals(Build.VERSION.RELEASE)) {
            try {
                notificationManager.notify(1, createNotification());
            } catch (NullPointerException ignored) {}
        } else {
            notificationManager.notify(1, createNotification());
        }
    }

    private void onStartupTask() {
    }

	@Override
	public final void onCreate() {
		super.onCreate();
		started = true;
		// Start of the run, stored by onCaptureStopped together with the stop time.
		startTime = System.currentTimeMillis();

        // NotificationChannel exists only from API 26, and the channel is created only when none
        // with this id exists yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)
                    getSystemService(decode(114,126,26293));
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.str0048),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }

        // Fetched on every API level, so updateNotification works below Android O as well.
        notificationManager = (NotificationManager) getSystemService(decode(126,138,26891));

		BackgroundExecutor.execute(this::onStartupTask);
        // running becomes true only after both registrations, so isRunning never reports a service
        // that cannot yet receive callbacks.
        EventBus.getDefault().register(this);
        Capture.getInstance().addCaptureListener(this);
        running = true;
	}

    @Override
    public final void onDestroy() {
        // Removes both registrations made in onCreate; sessionIds is not saved here, only in
        // onCaptureStopped.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Capture.getInstance().removeCaptureListener(this);
        running = false;
    }

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		if (!started) return START_NOT_STICKY;
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Called through EventBus when a ResetEvent is posted; synchronized with the capture
     * callbacks, so a reset cannot interleave with an increment.
     */
    @Subscribe
    public final synchronized void resetCounts(ResetEvent event) {
        sentCount = receivedCount = 0;
        updateNotification();
    }

    /**
     * Rebuilt on every update. Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent
     * per request code and updates it with this intent's extras; the category and action are
     * decoded strings.
     */
    @Override
    protected final Notification createNotification() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addCategory(decode(138,170,-3499));
        intent.setAction(decode(170,196,-5361));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.draw01ba);
        builder.setContentTitle(getString(R.string.str0048));
        builder.setContentText(getString(R.string.str0261, receivedCount, sentCount));
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setWhen(System.currentTimeMillis());
        // setWhen is still given a time, but the time is hidden from view.
        builder.setShowWhen(false);
        builder.setContentIntent(pendingIntent);
        // Ongoing (Notification.FLAG_ONGOING_EVENT), so the user cannot swipe the notification
        // away.
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * Synchronized, so the counter and the notification text stay consistent across capture
     * threads.
     */
    @Override
    public final synchronized void onRequestCaptured(CaptureRecord record) {
        receivedCount++;
        sessionIds.add(record.getSessionId());
        updateNotification();
    }

    @Override
    public final synchronized void onResponseCaptured(CaptureRecord record) {
        sentCount++;
        sessionIds.add(record.getSessionId());
        updateNotification();
    }

    /**
     * The id set is copied into a new list on the calling thread, so the background insert works
     * on a snapshot. The set is not cleared, so a later stop in the same service includes earlier
     * ids too. The insert goes through App.getInstance().daoSession.
     */
    @Override
    public final void onCaptureStopped() {
        CaptureSession session = new CaptureSession(null, startTime, System.currentTimeMillis(), new ArrayList<>(sessionIds));
        BackgroundExecutor.execute(() -> App.getInstance().daoSession.getCaptureSessionDao().insert(session));
    }

    @Override
    public final void onCaptureIdle() {}

    /**
     * Carries no data; its type alone routes it to resetCounts.
     */
    public static final class ResetEvent {}
}
