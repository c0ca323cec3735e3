/*
 * Handles MQTT client events for MQTTService. A lost connection is retried every two seconds until
 * connectToBroker succeeds, then the topic from MQTTTopicFactory is subscribed again. Each
 * arriving message is parsed as JSON; its "action" picks a numeric code and Bundle extras that go
 * to sendMessageToUI, while syncRule and reboot act directly and return. Delivery completion is
 * only logged.
 */
package com.fenletor.mqtt;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;

import com.fenletor.signage.core.SubmitLogManager;
import com.fenletor.utils.Utils;

import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTPushCallBack implements MqttCallback {
    private static final String TAG = MQTTPushCallBack.class.getSimpleName();
    private MQTTService mqttService;

    public MQTTPushCallBack(ContextWrapper mqttService) {
        Log.d(TAG, "start MQTTPushCallBack");
        // The cast throws ClassCastException unless the wrapper passed in is an MQTTService.
        this.mqttService = ((MQTTService) mqttService);
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.e(TAG, "connectionLost ", cause);
        try {
            boolean connected = false;
            // Blocks the callback thread until a reconnect works; an exception or interrupted
            // sleep ends the loop through the catch.
            while (!connected) {
                connected = mqttService.connectToBroker();
                if (!connected)
                    Thread.sleep(2000);
            }
        } catch (Exception e) {
            Log.e(TAG, "connectionRecover error ", e);
        }
        // Runs even when the reconnect loop ended by exception, so the subscribe may also fail and
        // be logged.
        try {
            mqttService.subscribeToTopic(MQTTTopicFactory.getInstance(mqttService).getTopic());
        } catch (Exception e) {
            Log.e(TAG, "connectionRecover subscribe error ", e);
        }

    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // A missing "action" or a malformed body throws JSONException here, so nothing reaches the
        // UI.
        try {
            Log.d(TAG, "start message arrived:" );
            Log.d(TAG, "message arrived topic : " + topic + " message : " + message);
            JSONObject json = new JSONObject(message.toString());

            String action = json.getString("action");

            // Zero means no UI message; branches that leave it at zero are filtered out before
            // sending.
            int action_message = 0 ;

            Bundle bundle = new Bundle();
            // The Bundle always carries the action text under "topic", as received, whatever its
            // case.
            bundle.putString("topic", action);

            // Actions up to timeIntervalChange match in any case; from sufficientTableMode onward
            // the match is exact.
            if (action.equalsIgnoreCase("changeTime")) {
                action_message = 13;
                // A missing "time" throws before any send, so the whole message is dropped.
                bundle.putString("time", json.getString("time"));
            }else if(action.equalsIgnoreCase("showInfo")) {
                action_message = 11;
            }else if ( action.equalsIgnoreCase("syncRule")) {
                // The flag is set and a start-up request is published. The UI gets no message.
                // (MQTTUIMessenger.downloadAvailable, read only by that class, is out of the build.)
                mqttService.publishToTopic("wo/gs/queueDisplayStartUp/","");
                return;
            }else if (action.equalsIgnoreCase("syncFile")) {
                action_message = 10;
            }else if (action.equalsIgnoreCase("updateMenu")) {
                action_message = 3;
            }else if(action.equalsIgnoreCase("updateApp")) {
                action_message = 4;
            }else if(action.equalsIgnoreCase("updateConfig")) {
                // known action, but nothing is sent to the UI
            }else if(action.equalsIgnoreCase("reboot")) {
                // The reboot log is started before the device reboots.
                SubmitLogManager.getInstance().init().setAction("remoteReboot").start();
                Utils.rebootDevice();
                return;
            }else if(action.equalsIgnoreCase("displayQueue")) {
                action_message = 6;
                ArrayList<String> list = new ArrayList<>();
                // Every entry of "numbers" is read as a string, so numeric entries become their
                // text form.
                JSONArray jsonArray = json.getJSONArray("numbers");
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.getString(i));
                }
                bundle.putStringArrayList("numbers", list);
                // optString gives an empty string when "callNumber" is absent, so this key is
                // always present.
                bundle.putString("callNumber", json.optString("callNumber"));
            } else if(action.equalsIgnoreCase("downloadFile")) {
                action_message = 7;
                ArrayList<String> list = new ArrayList<>();
                JSONArray jsonArray = json.getJSONArray("files");
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.getString(i));
                }
                bundle.putStringArrayList("files", list);
            }
            else if(action.equalsIgnoreCase("timeIntervalRequest")) {
                action_message = 8;
                bundle.putString("timekey",json.getString("timekey") );
            }
            else if(action.equalsIgnoreCase("timeIntervalChange")) {
                action_message = 9;
                bundle.putString("timekey",json.getString("timekey") );
                bundle.putString("org",json.getString("org") );
                bundle.putString("target",json.getString("target") );
            }
            else if ( action.equals("sufficientTableMode")) {
                action_message = 14;
                // "force" is added only when the JSON has it; otherwise the Bundle lacks the key.
                if(json.has("force"))
                    bundle.putBoolean("force",json.optBoolean("force"));
            }
            else if( action.equals("serviceDisabled")) {
                action_message = 124;
                // getBoolean throws when "service" is missing, dropping the message.
                bundle.putBoolean("service",json.getBoolean("service"));
            }
            else if( action.equals("breakTimeEnabled")) {
                action_message = 125;
                bundle.putBoolean("breakTime",json.getBoolean("breakTime"));
            }
            else if ( action.equals("printFinish")) {
                action_message = 15;
            }
            else if ( action.equals("printFailure")) {
                action_message = 16;
            }
            else if ( action.equals("playSound")) {
                action_message = 17;
                bundle.putString("fullTicketNo",json.getString("fullTicketNo"));
            }
            else action = "";

            // Both tests are needed: updateConfig keeps its action but code 0, so it is not sent.
            if (!action.isEmpty() && action_message != 0)
                mqttService.sendMessageToUI(action_message,bundle );

        }
        catch (JSONException e) {
            Log.e(TAG, "messageArrived",e);
        }
        catch (Exception e) {
            Log.e(TAG, "messageArrived",e);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        try {
            // Logs only the first topic of the delivered message's token.
            Log.d(TAG, "message delivery complete : " + token.getTopics()[0] + " message : " + token.getMessage());
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }


}
