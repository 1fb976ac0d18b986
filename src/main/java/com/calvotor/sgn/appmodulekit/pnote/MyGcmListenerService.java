/*
 * Receives push messages from the GCM listener service and turns each one into a system
 * notification, optionally playing a sound from the app's raw resources. onMessageReceived reads
 * the message's string keys and passes them to generateNotification. That method looks up the
 * activity named by the GCMCallBackActivity manifest meta-data, the app_icon drawable and the
 * app_name string, then posts a notification whose tap intent carries the launch and mid values.
 * PnoteHandler later reads those same two extras from the intents it is given. If any lookup
 * fails, the failure is logged and nothing is posted.
 */
package com.calvotor.sgn.appmodulekit.pnote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Calendar;
import java.util.Iterator;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "Pnote";


    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Logs every key and its string value; the try inside the loop lets logging carry on past
        // a key whose read throws.
        Iterator<String> iter = data.keySet().iterator();
        while (iter.hasNext()) {
            try {
                String key = iter.next();
                Log.d(TAG, key);
                Log.d(TAG, key + " = " + data.getString(key));
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }

        String launch      = data.getString("launch");
        String mid		   = data.getString("mid");
        
        // The mere presence of content-available selects the silent branch, whatever its value.
        // Its notification text is a local timestamp instead of alert text, and no sound is
        // played.
        if (data.getString("content-available") != null) {
            // silent message
            CharSequence dateStr = DateFormat.format("yyyy/MM/dd,  E, kk:mm:ss", Calendar.getInstance());
            String msg = "Receive Silent Noti at " + dateStr;
            generateNotification(this, msg, 0, launch, mid, data);
        } else {
            // normal message
            String message = data.getString("alert");

            String badge_str   = data.getString("badge");
            // Stays -1 when badge is absent or empty; a value such as "3" becomes 3.
            int badge = -1;
            if (badge_str != null && badge_str.length() > 0) {
                badge = Integer.parseInt(badge_str);
            }

            
            String soundfile = data.getString("sound");

            // message is null here when the message has no alert key.
            generateNotification(this, message, badge, launch, mid, data);

            // play notification sound if needed
            if (soundfile != null) {
                // Only the last extension is removed, so "chime.mp3" becomes "chime" and "a.b.wav"
                // becomes "a.b", matching the name of a res/raw entry.
                int indexOfPeriod = soundfile.lastIndexOf(".");
                if (indexOfPeriod != -1) {
                    soundfile = soundfile.substring(0, indexOfPeriod);
                }

                // getIdentifier returns 0 when no raw resource has that name, and then nothing is
                // played.
                int resourceId = getResources().getIdentifier(soundfile, "raw", getPackageName());
                if (resourceId != 0) {
                    // MediaPlayer.create returns null when the resource cannot be prepared, so the
                    // null check skips playback.
                    MediaPlayer mp = MediaPlayer.create(this, resourceId);
                    if (mp != null) {
                        // Each player is released once its sound has played.
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                player.release();
                            }
                        });
                        mp.start();
                    }
                }
            }
        }
    }

    /**
     * Called when GCM messages are deleted on the server.
     */
    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "onDeletedMessages:");
    }

    /**
     * Called when an upstream message has been sent.
     */
    @Override
    public void onMessageSent(String msgId) {
        Log.d(TAG, "onMessageSent:" + msgId);
    }

    /**
     * Called when there was an error sending a message.
     */
    @Override
    public void onSendError(String msgId, String error) {
        Log.d(TAG, "onSendError:" + msgId + "," + error);
    }

    /**
     * Posts only if every step of a lookup chain succeeds: the meta-data bundle, a non-empty
     * GCMCallBackActivity class name that Class.forName can load, and a decodable app_icon bitmap.
     * Any thrown exception, such as a missing package entry, an unloadable class or a missing
     * app_name string, is caught at the end and logged, so callers never see a failure.
     */
    private static void generateNotification(Context context, String message, int badge, String launchOption, String mid, Bundle extras) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (appinfo != null) {
                Log.d(TAG, "appInfo:"+appinfo.toString());
                Bundle metadata = appinfo.metaData;
                if (metadata != null) {
                    String activity_name = metadata.getString("GCMCallBackActivity");
                    if (activity_name != null && activity_name.length() > 0) {
                        Log.d(TAG, "GCMCallbackActivity:"+activity_name);
                        Class<?> activity_class;
                        activity_class = Class.forName(activity_name);

                        int largeIconId = context.getResources().getIdentifier("app_icon", "drawable",
                                context.getPackageName());

                        Bitmap largeIconBm = BitmapFactory.decodeResource(context.getResources(), largeIconId);
                        if (largeIconBm != null) {
                        	// Bundle.getInt returns 0 when the meta-data key is absent, which
                        	// makes the small icon fall back to the large icon's resource id.
                        	int smallIconId = metadata.getInt("com.calvotor.sgn.dev.plugin.pnote.small_icon");
                        	if(smallIconId == 0)
                        		smallIconId = largeIconId; /* not use small icon */
                        	// The title comes from the app_name string resource; if it is missing,
                        	// getIdentifier yields 0 and getString throws, ending in the catch
                        	// below.
                        	String title = context.getString(context.getResources().getIdentifier("app_name", "string",
                                    context.getPackageName()));

                            // launch and mid are attached only when present, so the opened
                            // activity sees them as extras only if the message carried them.
                            Intent notificationIntent = new Intent(context, activity_class);

                            if (launchOption != null) {
                                notificationIntent.putExtra("launch", launchOption);
                            }
                            
                            if(mid!=null){
                            	notificationIntent.putExtra("mid", mid);
                            }

                            // FLAG_ACTIVITY_SINGLE_TOP lets an activity already on top receive the
                            // intent through onNewIntent instead of having a new instance stacked.
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            // Request code 0 with FLAG_UPDATE_CURRENT means every notification
                            // shares one PendingIntent, whose extras are replaced by the latest
                            // message's launch and mid values.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // From Android O a notification must name a channel. This branch
                            // registers one named after the app title, which does nothing if the
                            // channel already exists, and it reads no subtext, info or big-text
                            // extras.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                String CHANNEL_ID = "channel_1";
                                Notification notification = new Notification.Builder(context, CHANNEL_ID)
                                        .setContentTitle(title)
                                        .setContentText(message)
                                        .setLargeIcon(largeIconBm)
                                        .setSmallIcon(smallIconId)
                                        .setWhen(System.currentTimeMillis())
                                        .setAutoCancel(true)
                                        .setContentIntent(pendingIntent).build();

                                NotificationManager notificationmanager = (NotificationManager) context
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationmanager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
                                // Notification id 0 is reused for every message, so each new
                                // notification replaces the previous one instead of stacking.
                                notificationmanager.notify(0, notification);
                            } else {
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                                builder.setContentTitle(title).setContentText(message)
                                        .setContentIntent(pendingIntent).setWhen(System.currentTimeMillis())
                                        .setLargeIcon(largeIconBm)
                                        .setSmallIcon(smallIconId)
                                        .setAutoCancel(true);
                                String subtext = extras.getString("subtext");
                                if (subtext != null && !subtext.isEmpty()) {
                                    builder.setSubText(subtext);
                                }
                                String info = extras.getString("info");
                                if (info != null && !info.isEmpty()) {
                                    builder.setContentInfo(info);
                                }
                                // The big-text style is attached only if a big content title or
                                // summary text is given. For example, extras holding big-text and
                                // summary-text show big-text expanded with the summary, while
                                // big-text alone keeps the plain layout.
                                boolean bigTextFlag = false;
                                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                String bigContentTitle = extras.getString("big-content-title");
                                if (bigContentTitle != null && !bigContentTitle.isEmpty()) {
                                    bigTextStyle.setBigContentTitle(bigContentTitle);
                                    bigTextFlag = true;
                                }
                                String bigText = extras.getString("big-text");
                                // Missing or empty big-text falls back to the alert message, so
                                // the expanded view still shows the body.
                                if (bigText == null || bigText.isEmpty()) {
                                    bigText = message;
                                }
                                bigTextStyle.bigText(bigText);

                                String summaryText = extras.getString("summary-text");
                                if (summaryText != null && !summaryText.isEmpty()) {
                                    bigTextStyle.setSummaryText(summaryText);
                                    bigTextFlag = true;
                                }
                                if (bigTextFlag) {
                                    builder.setStyle(bigTextStyle);
                                }

                                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                                notificationManager.notify(0, builder.build());
                            }
                        } else {
                            Log.e(TAG, "Bitmap for @drawable/app_icon not found.");
                        }
                    } else {
                        Log.e(TAG, "GCMCallBackActivity not found.");
                    }
                } else {
                    Log.e(TAG, "metadata not found.");
                }
            } else {
                Log.e(TAG, "appinfo not found.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:"+e.toString());
        }
    }
}
