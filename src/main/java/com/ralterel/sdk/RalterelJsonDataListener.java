package com.ralterel.sdk;

/**
 * Receives the JSON of "json_data" push messages.
 */
public interface RalterelJsonDataListener {
    void onReceiveJson(String json);
}
