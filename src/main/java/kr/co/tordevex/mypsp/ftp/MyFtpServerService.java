/*
 * An Android started service that holds a single MyFtpServer and keeps it in the foreground. Each
 * start intent carries a REQ_CONTROL command. SERVER_START posts the foreground notification, then
 * creates and starts a MyFtpServer unless the current one is still alive or serving. SERVER_STOP
 * calls stopSelf(), so stopping always goes through onDestroy(). onDestroy() joins and stops the
 * server via serverStop() and, on Android O and later, deletes the notification channel. The
 * RECEIVER extra is handed to the server so its status codes reach whoever started the service.
 */
package kr.co.tordevex.mypsp.ftp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;

import kr.co.tordevex.mypsp.R;

public class MyFtpServerService extends Service {
    /**
     * The same id names the channel created in onStartCommand and the channel deleted in
     * onDestroy.
     */
    private final String m_channelId = "default_ftpserver";
    /**
     * Null until the first SERVER_START and again after serverStop(). Only one instance is kept,
     * so a later start replaces a finished one.
     */
    private MyFtpServer m_myftpserver = null;

    public MyFtpServerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Joins the server thread and stops the server, which sends code 101 to the receiver.
        serverStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            if (context != null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    try {
                        notificationManager.deleteNotificationChannel(m_channelId);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent throws here and lands in the catch, which stops the service.
            ResultReceiver receiver = intent.getParcelableExtra("RECEIVER");
            String data = intent.getStringExtra("REQ_CONTROL");

            // A missing command becomes empty, so an intent with neither command does nothing.
            if (data == null) data = "";
            if (data.equals("SERVER_START")) {
                Context context = getApplicationContext();
                String title = intent.getStringExtra("REQ_NAME");

                Intent act_intent = new Intent(context, MyFtpActivity.class);
                // The request code comes from REQ_CODE, or 0 if absent. From API 31 a mutability
                // flag is required, so FLAG_MUTABLE is used there and FLAG_UPDATE_CURRENT on older
                // versions.
                PendingIntent pending_intent = PendingIntent.getActivity(
                        context,
                        intent.getIntExtra("REQ_CODE", 0),
                        act_intent,
                        Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notification_manager != null) {
                        NotificationChannel channel = new NotificationChannel(m_channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
                        notification_manager.createNotificationChannel(channel);
                    }
                    notification = new Notification.Builder(context, m_channelId)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.vector_media_server)
                            .setContentText("MODE (RUNNING)")
                            .setAutoCancel(true)
                            .setContentIntent(pending_intent)
                            .setWhen(System.currentTimeMillis())
                            .build();
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.vector_media_server)
                            .setContentText("MODE (RUNNING)")
                            .setAutoCancel(true)
                            .setContentIntent(pending_intent)
                            .setWhen(System.currentTimeMillis())
                            .build();
                }
                // From API 34 startForeground must be given the foreground service types. Both
                // branches use notification id 3.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(3, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                } else {
                    startForeground(3, notification);
                }

                // A server counts as started if its thread is in any alive state (anything but NEW
                // or TERMINATED) or its server is still running after the thread ended. This keeps
                // repeated SERVER_START intents from spawning a second server.
                boolean is_started = false;
                if (m_myftpserver != null) {
                    Thread.State state = m_myftpserver.getState();
                    if (state == Thread.State.BLOCKED || state == Thread.State.RUNNABLE || state == Thread.State.TIMED_WAITING || state == Thread.State.WAITING || m_myftpserver.isServerStarted()) {
                        is_started = true;
                    }
                }
                if (!is_started) {
                    m_myftpserver = new MyFtpServer(receiver);
                    m_myftpserver.init();
                }
            } else if (data.equals("SERVER_STOP")) {
                stopSelf();
            }
        } catch (Exception e) {
            stopSelf();
        }

        // The system will not recreate the service after killing it, so state lives only as long
        // as this instance.
        return Service.START_NOT_STICKY;
    }

    /**
     * Calls are serialized on the service instance. stopThread() blocks until the server thread's
     * run() has returned.
     */
    private synchronized void serverStop() {
        if (m_myftpserver != null) {
            m_myftpserver.stopThread();
            m_myftpserver = null;
        }
    }
}
