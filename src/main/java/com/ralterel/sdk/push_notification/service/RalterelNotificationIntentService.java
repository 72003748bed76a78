/*
 * Runs in the background when a notification or one of its buttons is tapped, reading the extras
 * packed by createIntent. onHandleIntent reports the click to NotificationHelper and maps
 * onclick_action to an activity intent for a browser link, app launch, named activity, dialer, SMS
 * or Telegram. It then starts that activity and dismisses the notification for button clicks.
 * Finally it enqueues a WorkManager POST to the click-log or button-click-log URL. createIntent is
 * the producing side, so its extra keys must match the keys read here.
 */
package com.ralterel.sdk.push_notification.service;

import app.sdk.core.common.api.ApiUrl;
import app.sdk.core.common.api.ClickType;
import internal.sdk.core.common.util.CookieHelper;
import internal.sdk.core.notification.NotificationHelper;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.core.works.FormRequestWorker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * As an IntentService it handles intents one at a time on a worker thread, so started activities
 * need FLAG_ACTIVITY_NEW_TASK.
 */
public class RalterelNotificationIntentService extends IntentService {


    public RalterelNotificationIntentService() {
        super("Ralterel IntentService");
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        // A null intent or a null extras bundle ends handling: no click is reported, nothing
        // starts and nothing is logged.
        if (intent == null)
            return;

        if (intent.getExtras() == null)
            return;

        String onClickAction = null;
        String finalAddress = "";
        int notificationId = 0;
        String message_id = "";
        String clickType = null;
        int button_id = -1;
        String notificationContent;

        try {
            // Bundle.getInt returns 0 for a missing key, so a click whose intent carries no
            // button_id ends up with 0 here, not -1.
            button_id = intent.getExtras().getInt("button_id");
        } catch (NullPointerException e) {
            button_id = -1;
        }

        try {
            // getString returns null for a missing key, and a null click type skips the button
            // dismissal and both click-log branches.
            clickType = intent.getExtras().getString("click_type");
        } catch (NullPointerException e) {
            clickType = null;
        }

        try {
            message_id = intent.getExtras().getString("message_id");
        } catch (NullPointerException e) {
            message_id = "";
        }


        try {
            onClickAction = intent.getStringExtra("onclick_action");
        }catch (NullPointerException e){
            onClickAction = null;
        }

        try {
            finalAddress = intent.getExtras().getString("final_address");
        }catch (NullPointerException e){
            finalAddress = "";
        }

        try {
            notificationId = intent.getExtras().getInt("notification_id");
        }catch (NullPointerException e){
            notificationId = 0;
        }

        // Index 0 of website_info is sent as website_id and index 1 as api_key in either click
        // log.
        ArrayList<String> info = intent.getExtras().getStringArrayList("website_info");

        assert onClickAction != null;
        // The click is reported before the target is resolved, so actions that start nothing, such
        // as "close", are still reported.
        NotificationHelper.handleClick(this, message_id, button_id);
        Intent activityIntent = null;
        switch (onClickAction){
            case "open-link":
                try {
                    // Percent-decodes the address, for example "a%20b%2Fc" becomes "a b/c"; if
                    // decoding fails, the raw address is kept.
                    finalAddress = URLDecoder.decode(finalAddress, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalAddress));
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case "open-app":
                Context context = getApplicationContext();
                String packageName = context.getPackageName();
                // PackageManager returns null when the package has no launch activity, and then
                // nothing is started.
                activityIntent = getApplicationContext().getPackageManager().
                        getLaunchIntentForPackage(packageName);
                break;
            case "open-activity":
                Class<?> activity = null;
                try {
                    // final_address must be a fully qualified class name; an unknown class returns
                    // here, which also skips the dismissal and the click log.
                    activity = Class.forName(finalAddress);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                activityIntent = new Intent(getApplicationContext(), activity);
                break;
            case "open-call":
                // For example, "12345" becomes "tel:12345", which opens the dialer with the number
                // filled in rather than placing the call.
                String dial = "tel:" + finalAddress;
                activityIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(dial));
                break;
            case "open-sms":
                notificationContent = "";
                try {
                    notificationContent = intent.getExtras().getString("notification_content");
                } catch (NullPointerException e) {
                    notificationContent = "";
                }
                activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + finalAddress));
                // The sms_body extra pre-fills the message text with notification_content.
                activityIntent.putExtra("sms_body", notificationContent);
                break;
            case "open-telegram-channel":

                // finalAddress is appended as the Telegram domain value, while the join case below
                // uses finalAddress as the whole URI.
                activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain="+finalAddress));
                break;

            case "join-telegram-channel":
                activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalAddress));
                break;

        }


        // Button clicks that resolve to an activity dismiss the notification posted under tag
        // message_id and id 0.
        if(activityIntent != null && clickType != null && clickType.equalsIgnoreCase(ClickType.BUTTON_CLICK_TYPE.value)){
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            assert notificationManager != null;

            notificationManager.cancel(message_id, 0);
        }

        // actions such as "close" have no activity to start
        if (activityIntent != null) {
            // setFlags replaces any existing flags, including those on a launch intent or those
            // set for open-link, with this same set.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activityIntent);
        }


        // A tap on the notification body posts to CLICK_LOG with website_id, api_key,
        // notification_id and, when available, ralterel_token.
        if (clickType != null && clickType.equalsIgnoreCase(ClickType.ORIGINAL_CLICK_TYPE.value)) {
            /**
             * Send click log to ralterel server
             */
            FormRequestWorker.WorkRequestBuilder formSession = new FormRequestWorker.WorkRequestBuilder(this);
            formSession.url = ApiUrl.CLICK_LOG.value;
            formSession.method = Request.Method.POST;

            String apiKey = info.get(1);
            String app_id = info.get(0);
            Map<String, String> parms = new HashMap<>();
            parms.put("website_id", app_id);
            parms.put("api_key", apiKey);
            parms.put("notification_id", String.valueOf(notificationId));

            String cookie = CookieHelper.getCookie(this).build();

            if (cookie != null) {
                try {
                    // Drops the first 12 characters and the last one; a 20-character cookie yields
                    // the 7 characters at indexes 12 to 18. A cookie of fewer than 13 characters
                    // throws, and the token is then left out.
                    String sessionId = cookie.substring(12, cookie.length() - 1);
                    parms.put("ralterel_token", sessionId);
                } catch (Exception e) {
                }
            }

            formSession = formSession.putParams(parms);

            OneTimeWorkRequest myWorkRequest = formSession.build();

            // The queued work request is run by WorkManager and is not tied to this service call
            // finishing.
            WorkManager.getInstance().enqueue(myWorkRequest);
        }else if(clickType != null && button_id > 0 && clickType.equalsIgnoreCase(ClickType.BUTTON_CLICK_TYPE.value)){
            FormRequestWorker.WorkRequestBuilder formSession = new FormRequestWorker.WorkRequestBuilder(this);
            formSession.url = ApiUrl.BUTTON_CLICK_LOG.value;

            String apiKey = info.get(1);
            String app_id = info.get(0);

            Map<String, String> parms = new HashMap<>();
            parms.put("website_id", app_id);
            parms.put("api_key", apiKey);
            parms.put("notification_id", String.valueOf(notificationId));
            parms.put("button_id", String.valueOf(button_id));

            formSession = formSession.putParams(parms);
            // The method is set on the builder returned by putParams, before build is called.
            formSession.method = Request.Method.POST;

            OneTimeWorkRequest myWorkRequest = formSession.build();

            WorkManager.getInstance().enqueue(myWorkRequest);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Dismisses the notification by tag message_id and id 0 even when no activity was
            // started, as with "close".
            notificationManager.cancel(message_id, 0);

        }

    }

    /**
     * Packs the extras that onHandleIntent reads. button_id is stored only when positive, and
     * websiteInfo is expected to hold the app id at index 0 and the API key at index 1.
     */
    public static Intent createIntent(@NonNull Context context,
                                      @NonNull String onClickAction,
                                      int notificationId,
                                      ArrayList<String> websiteInfo,
                                      String finalAddress,
                                      String notificationContent,
                                      String message_id,
                                      String clickType,
                                      int button_id){

        Intent intent = new Intent(context, RalterelNotificationIntentService.class);

        intent.putExtra("message_id", message_id);
        intent.putExtra("onclick_action", onClickAction);
        intent.putExtra("final_address", finalAddress);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("website_info", websiteInfo);
        intent.putExtra("notification_content", notificationContent);
        intent.putExtra("click_type", clickType);

        if (button_id > 0)
            intent.putExtra("button_id", button_id);

        return intent;

    }

}
