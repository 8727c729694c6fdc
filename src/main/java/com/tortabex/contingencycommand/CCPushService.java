/*
 * Receives Firebase messages and turns the ones CCPushPolicy accepts into notifications that open
 * the app's launch activity. The stored settings it checks come from CCAndroidPush.prefs. Each
 * message is handled under CCAndroidPush.LOCK, so the seen check and the write of the updated seen
 * list cannot interleave between two messages in this handler.
 */
package com.tortabex.contingencycommand;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class CCPushService extends FirebaseMessagingService {
    /**
     * Reloads labels from the stored JSON; if the stored text does not parse, the current labels
     * are left as they are.
     */
    @Override public void onCreate(){super.onCreate();CCAndroidPush.initialize(this);try{CCAndroidPush.labels=new JSONObject(CCAndroidPush.prefs(this).getString("labels","{}"));}catch(Exception ignored){}}
    @Override public void onNewToken(String token){CCAndroidPush.registered(this,token);}
    /**
     * After the notification is built, "|id|" is appended to the seen list. Past 2048 characters
     * only the last 1536 are kept, so the oldest ids drop out. The notice id also serves as the
     * notification tag, so each notice gets its own entry.
     */
    @Override public void onMessageReceived(RemoteMessage message){synchronized(CCAndroidPush.LOCK){
        SharedPreferences p=CCAndroidPush.prefs(this);Map<String,String> d=message.getData();String binding=p.getString("binding","");String id=d.get("notice_id");String title=d.get("title");String body=d.get("body");String seen=p.getString("seen","");
        // Time is passed in whole seconds, the unit that expires_at is compared against.
        if(!CCPushPolicy.accepts(p.getBoolean("enabled",true),CCAndroidPush.allowed(this),p.getString("owner",""),binding,seen,d,System.currentTimeMillis()/1000L))return;
        // With no launch intent the message is dropped before its id is recorded as seen.
        CCAndroidPush.channel(this);Intent launch=getPackageManager().getLaunchIntentForPackage(getPackageName());if(launch==null)return;
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 plus FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent.
        PendingIntent pi=PendingIntent.getActivity(this,0,launch,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        // On API 26 and above a builder needs a channel id; older versions use the constructor
        // without one.
        Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(this,"galaxy_reminders"):new Notification.Builder(this);
        // getIdentifier returns 0 when the drawable is missing, in which case a system icon is
        // used.
        int icon=getResources().getIdentifier("cc_push_notification","drawable",getPackageName());b.setSmallIcon(icon==0?android.R.drawable.ic_dialog_info:icon).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setAutoCancel(true).setOnlyAlertOnce(true).setContentIntent(pi).setVisibility(Notification.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_REMINDER);
        // remember shown notice ids, keeping only the most recent tail
        String next=seen+"|"+id+"|";if(next.length()>2048)next=next.substring(next.length()-1536);p.edit().putString("seen",next).commit();
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify("cc_push_"+id,0,b.build());
    }}
}
