/*
 * Asks the backend whether the user should be reminded about a Google Play subscription and, if
 * so, posts a system notification that opens the Play Store subscription page for that product.
 * get builds a signed parameter set from the shared GamePlatform state (app id, token, server
 * time, app key) and sends it through HttpClient. On a successful reply whose notify field is 1,
 * it passes the message, title and formatted store link to addNotification. addNotification caches
 * the NotificationManager, creates a channel on Android 8.0 and later, and posts under a fixed id.
 * GamePlatform must be initialised first so the id, key, token and base URL are filled in.
 */
package com.branefen.google;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.branefen.http.HttpCallback;
import com.branefen.http.HttpClient;
import com.branefen.http.HttpParams;
import com.branefen.lib.GamePlatform;
import com.branefen.utils.Urls;
import com.branefen.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription {

    /**
     * Creates the single instance on the first call; later calls return the same object, so the
     * cached NotificationManager below is reused across calls.
     */
    public static Subscription getInstance() {
        if (_instance == null) {
            _instance = new Subscription();
        }
        return _instance;
    }
    private Subscription() {}

    private static Subscription _instance = null;

    /**
     * Bound once when the instance is built, so every request reads the app id, key, token and
     * server time from the same GamePlatform singleton.
     */
    public GamePlatform platform = GamePlatform.getInstance();
    /**
     * The first %s takes the subscription product id and the second the app's package name, in
     * that order, as filled by String.format in get.
     */
    private static String URL = "https://play.google.com/store/account/subscriptions?sku=%s&package=%s";


    public void get(final Activity activity)  {
        HttpParams params = new HttpParams();
        params.put("pl", "google");
        params.put("os", "android");
        params.put("appid", platform.getAppId());
        params.put("token", platform.getToken());
        params.put("language", "JP");
        // Comes from getServerTime, which returns the local clock until the server offset has been
        // fetched once.
        params.put("time", platform.getServerTime());
        // The sign is computed last, over every parameter already put, so a parameter added after
        // this line would not be covered by it.
        params.put("sign", Utils.getSign(params, platform.getAppKey()));

        String url = Urls.BASE_LOGIN_URL + Urls.getuserextra;
        HttpClient.defaultClient().httpGet(activity, url, params, new HttpCallback() {
            @Override
            public void onResponse(int code, String response) {
                // Only code 0 is handled; any other code, a non-zero errornu or a notify value
                // other than 1 ends without a notification or any callback to the caller.
                if(code==0){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int errornu = jsonObject.getInt("errornu");
                        if(errornu==0){
                            // getJSONObject throws when data or google_sub is missing; the catch
                            // below only prints the stack trace.
                            JSONObject google = jsonObject.getJSONObject("data").getJSONObject("google_sub");
                            // A missing notify field counts as 0, so no notification is shown.
                            int notify = google.optInt("notify", 0);
                            if(notify==1){
                                String sub_product_id = google.optString("sub_product_id");
                                String msg = google.optString("msg");
                                String title = google.optString("title");
                                // For example, product id "monthly" and package "a.b" give the
                                // subscriptions URL ending in sku=monthly&package=a.b.
                                String url = String.format(URL, sub_product_id, activity.getPackageName());
                                addNotification(activity, msg, title, url);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }


    /**
     * 获取应用图标
     */
    public int getAppIcon(Context mContext) {
        // Stays 0 when the package lookup throws, so callers receive 0 rather than an exception.
        int AppIcon = 0;
        try {
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(mContext.getPackageName(), 0);
            AppIcon = info.icon;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AppIcon;
    }

    private NotificationManager manager;

    void addNotification(final Activity activity, String msg, String title, String url){
        // Fetched from the first activity passed in and then kept for every later notification.
        if(manager==null){
            manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Request code 0 with no update flag means an existing PendingIntent for an equal intent
        // is reused; FLAG_IMMUTABLE satisfies the explicit mutability that Android 12 and later
        // require.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);


        //适配安卓8.0
        String channelId = "Subscription";
        String channelName = "Subscription";
        // Channels exist only from API 26; creating one with an id that already exists leaves the
        // existing channel as is, so repeating this on every call does not change user settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            manager.createNotificationChannel(mChannel);
        }
        Notification notification;
        // From API 26 a notification must name a channel or it is not shown, so the channel-id
        // builder is used there and the older builder elsewhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(activity, channelId)
                    .setSmallIcon(getAppIcon(activity)).setWhen(System.currentTimeMillis())
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setContentIntent(pendingIntent).build();

        } else {
            notification = new Notification.Builder(activity)
                    .setSmallIcon(getAppIcon(activity)).setWhen(System.currentTimeMillis())
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setContentIntent(pendingIntent).build();
        }
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        manager.notify(1, notification);
    }

}
