/*
 * Keeps the MQTT topic list as a string set in the default SharedPreferences, behind one shared
 * instance. setTopic replaces the list. appendTopic and removeTopic each read the current list
 * with getTopic, change it through Utils, and write it back through saveTopic. Because the list is
 * stored as a set, duplicates collapse and order is not kept.
 */
package com.fenletor.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenletor.utils.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MQTTTopicFactory {
    private static final String TAG = MQTTTopicFactory.class.getSimpleName();
    private static volatile MQTTTopicFactory instance = null;
    private SharedPreferences prefs;

    public static final String PREF_MQTT_TOPICS = "mqttTopics";

    public static MQTTTopicFactory getInstance(Context context) {
        if (instance == null) {
            synchronized (MQTTTopicFactory.class) {
                if (instance == null) {
                    instance = new MQTTTopicFactory();
                }
            }
        }
        // prefs is refreshed from the given context on every call, so getInstance must come before
        // any other method.
        instance.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return instance;
    }

    private void saveTopic(String[] topic) {
        putStringSet(MQTTTopicFactory.PREF_MQTT_TOPICS, topic);
        Log.d(TAG, "TOPIC subscribed");
        for (String T : topic) Log.d(TAG, T);
    }

    public void setTopic(String[] topic) {
        for (String T : topic) Log.d(TAG, "set " + T);
        saveTopic(topic);
    }

    public void appendTopic(String[] topic) {
        for (String T : topic) Log.d(TAG, "append " + T);
        String[] curTopic = getTopic();
        curTopic = Utils.concat(curTopic, topic);
        curTopic = Utils.unquie(curTopic);
        saveTopic(curTopic);
    }

    public void removeTopic(String[] topic) {
        for (String T : topic) Log.d(TAG, "remove " + T);
        String[] curTopic = getTopic();
        curTopic = Utils.removeAllMatch(curTopic, topic);
        saveTopic(curTopic);
    }

    public String[] getTopic() {
        // This returns an empty array when nothing has been saved.
        Set<String> topicSet = getStringSet(PREF_MQTT_TOPICS);
        String[] topicArray = new String[topicSet.size()];
        topicSet.toArray(topicArray);
        return topicArray;
    }


    public Set<String> getStringSet(String key) {
        return prefs.getStringSet(key, new HashSet<String>());
    }

    public void putStringSet(String key, String[] value) {
        // The HashSet drops duplicate entries, and commit writes to storage synchronously before
        // returning.
        Set<String> mSet = new HashSet(Arrays.asList(value));
        prefs.edit().putStringSet(key, mSet).commit();

    }


}
