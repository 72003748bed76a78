package com.ralterel.sdk;

import a.b.a.c.a.JsonCacheManager;
import app.sdk.core.common.api.ClickType;
import app.util.SdkUtils;
import app.version.AppVersionController;
import app.crash.CrashHandler;
import app.crash.CrashLogSender;
import app.location.LocationScheduler;
import app.login.LoginTimeUpdater;
import a.b.a.g.ConfigFetchThread;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;

/**
 * This is the main class of Ralterel SDK.
 * It defines the initialization method that
 * initializes the SDK and necessary attributes.
 * Also it defines variables, needed in sdk, that must
 * be exposed to user.
 */
public class Ralterel {
    /**
     * This is a String constant to be a key in the extras of the
     * broadcast intent, holding the id of the received message.
     * **/
    public static final String MESSAGE_ID           = "message_id";
    /**
     * This is a String constant to be a key identifying the id of a
     * notification button.
     * **/
    public static final String BUTTON_ID            = "button_id";
    /**
     * This is a String constant to be an action in
     * intent filter of intent
     * echoed by notification when a non-card part of notification is clicked.
     */
    public static final String ACTION_CLICK_RECEIVED         = "com.ralterel.sdk.Ralterel.ACTION_CLICK_RECEIVED";
    /**
     * This is a String constant to be an action in
     * intent filter of intent
     * echoed by notification when notification is shown.
     */
    public static final String ACTION_NOTIFICATION_RECEIVED  = "com.ralterel.sdk.Ralterel.ACTION_NOTIFICATION_RECEIVED";

    /**
     * Initializes the SDK: reads the API key and website id from the
     * manifest meta-data, stores them and starts the SDK's background threads.
     *
     * @param context context instance
     * @throws RuntimeException if the meta-data is missing from the manifest
     */
    public static void initialize(@NonNull final Context context){
        //read manifest meta-data and save values
        String apiKey = SdkUtils.getApplicationInfo(context)
                .metaData
                .getString("com.ralterel.sdk.metadata.API_KEY");
        // getString yields null when the API key entry is absent, so initialization stops here
        // before anything is stored or started.
        if (apiKey==null){
            throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
        }
        // getInt returns 0 for an absent entry, so a website id of 0 cannot be told apart from a
        // missing one and is rejected below.
        int webId = SdkUtils.getApplicationInfo(context)
                .metaData
                .getInt("com.ralterel.sdk.metadata.WEBSITE_ID");
        if (webId!=0) {
            // websiteId is set only once the id has passed the check; on failure the exception
            // leaves apiKey and the preferences untouched.
            SdkUtils.websiteId = webId;
        }else {
            throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
        }

        // The key is kept in the private "ralterel" preferences under "api_key"; apply() writes it in
        // the background, so this call does not block.
        SharedPreferences sp = context.getSharedPreferences("ralterel", Context.MODE_PRIVATE);
        sp.edit().putString("api_key", apiKey).apply();

        SdkUtils.apiKey = apiKey;

        // SdkUtils.apiKey and websiteId are both assigned before any worker thread starts. Each
        // call to initialize starts a fresh set of threads.
        ConfigFetchThread configFetchThread = new ConfigFetchThread(context,apiKey);
        configFetchThread.start();

        LocationScheduler locationScheduler = new LocationScheduler(context);
        locationScheduler.start();

        AppVersionController appVersionController = new AppVersionController(context);
        appVersionController.start();

        LoginTimeUpdater loginTimeUpdater = new LoginTimeUpdater(
                context,apiKey,webId);
        loginTimeUpdater.start();

        // The crash log sender runs on its own plain Thread, separate from the SDK's other
        // workers.
        CrashHandler crashHandler = new CrashHandler(context);
        CrashLogSender crashLogSender = new CrashLogSender(crashHandler);
        new Thread(crashLogSender).start();

    }

    public static void setUserSubscriptionListener(@Nullable UserSubscriptionListener userSubscriptionListener){
        //Sets user subscription listener.
        SdkUtils.subscriptionListener = userSubscriptionListener;
    }

    public static void setRalterelJsonDataListener(@Nullable RalterelJsonDataListener ralterelJsonDataListener){
        //Sets custom json data listener.
        SdkUtils.jsonDataListener = ralterelJsonDataListener;
    }

    /**
     * Each cached entry is dispatched in array order, then the cache file is deleted so the
     * entries are not delivered again. A null result from load means nothing is dispatched. If
     * getString throws part way, the deletion is skipped, so entries already dispatched will be
     * dispatched again on the next call.
     */
    public static void getCachedJsonData(@NonNull Context context){
        JSONArray jsonArray = JsonCacheManager.getInstance().load(context);
        if (jsonArray!=null){
            try {
                for (int i=0;i<jsonArray.length();i++) {
                    SdkUtils.dispatchJson(jsonArray.getString(i));
                }

                //after pass data to listeners you need to delete previous cached data
                File deletedFile = SdkUtils.getFilesFile(context, ClickType.RALTEREL_CACHE_FILE_NAME.value);
                deletedFile.delete();
            } catch (JSONException ignore) {
            }
        }
    }

    /**
     * Returns subscribed firebase token
     * Only when user was previously subscribed
     *
     * @param context context instance
     * @return subscribed token
     */
    @Nullable
    public static String getSubscribedToken(@NonNull Context context){
        // An empty stored token is treated the same as a missing one, so callers only ever get
        // null or a non-empty token.
        String token = SdkUtils.readFile(context,ClickType.TOKEN_FILE_NAME.value);
        if (token!=null && !token.isEmpty()){
            return token;
        }
        return null;
    }

}
