/*
 * Runs an MQTT client inside an Android bound service. A background HandlerThread connects to the
 * broker, retrying until it succeeds, and then subscribes to the topics stored by
 * MQTTTopicFactory. Bound clients send requests through a Messenger, and IncomingHandler turns
 * register, subscribe, unsubscribe, publish and reconnect messages into calls on this service.
 * sendMessageToUI pushes data back to every registered Messenger. Both handlers share the client
 * instance, the isConnecting flag and the topic store. onCreate must run before onStartCommand,
 * because it creates the worker handler and seeds the topic store.
 */
package com.fenletor.mqtt;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

@SuppressLint({"HandlerLeak", "DefaultLocale"})
public class MQTTService extends Service {
    // These are the Message.what codes that IncomingHandler handles; a client registers with
    // MSG_REGISTER_CLIENT and a replyTo Messenger so that it receives sendMessageToUI broadcasts.
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SUBSCRIBE_TO_BROKER = 3;
    static final int MSG_UNSUBSCRIBE_TO_BROKER = 4;
    static final int MSG_PUBLISH_TO_BROKER = 5;
    static final int MSG_RECONNECT_TO_BROKER = 6;

    private static final String TAG = MQTTService.class.getSimpleName();
    // onCreate builds two topics from this prefix: "wo/gs/all" and "wo/gs/<clientId>/".
    public static final String MAIN_TOPIC = "wo/gs/";

    public MqttAsyncClient mqttClient;
    private MqttConnectOptions mqttConnectOptions;
    private MQTTPushCallBack mPushCallBack;
    public MqttPublish mqttPublish;

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    public static String BROKER_URL = "";
    // generateClientId cuts the upper-cased ANDROID_ID to at most this many characters.
    public static final int MAX_MQTT_CLIENTID_LENGTH = 22;
    // This static cache means the ID is worked out once per process and reused by onCreate's
    // device topic and by every connectToBroker call.
    public static String mqttClientId = null;

    // onDestroy sets this so that the retry loop in ServiceHandler returns instead of retrying
    // again.
    private boolean isDestroy = false;
    // This is true from just before connect until the connect listener fires or connect throws;
    // while it is true, subscribeToTopic defers requests.
    private boolean isConnecting = false;

    int defQOS = 1;
    public String[] topic = {};
    public int[] qos = {};

    // This is the delay in milliseconds between failed connect attempts, so 10000 means 10 s;
    // keepAliveInterval is in seconds and is passed to MqttConnectOptions.
    private short retryToBroker = 10000;
    private short keepAliveInterval = 30;

    // Messengers are added by MSG_REGISTER_CLIENT, and removed on MSG_UNREGISTER_CLIENT or when a
    // send to them throws.
    ArrayList<Messenger> mClients = new ArrayList<>();
    final IncomingHandler incomingHandler = new IncomingHandler();
    final Messenger mMessenger = new Messenger(incomingHandler);

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out the Messenger's binder, so every client request arrives as a Message
        // on incomingHandler.
        return mMessenger.getBinder();
    }

    public void sendMessageToUI(int message, Bundle data) {
        for (int i = (mClients.size() - 1); i >= 0; i--) {
            try {
                // Each client gets its own Message object, but all of them carry the same Bundle.
                Message msg = Message.obtain(null, message);
                msg.setData(data);
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        // Connect work, including blocking waits and the 10 s retry sleeps, runs on this
        // background looper.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mPushCallBack = new MQTTPushCallBack(this);

        // The broker URL comes from preferences with a default fallback; connectToBroker reads it
        // again on each attempt, so a changed setting is picked up on retry.
        BROKER_URL = getSharedPreferences("GoSignage", 0).getString("mqttBrokerUrl", "tcp://10.0.0.96:1883");

        // This replaces any saved topic list with the broadcast topic and this device's topic; for
        // example, client ID "ABC123" gives "wo/gs/all" and "wo/gs/ABC123/".
        topic = new String[] {MAIN_TOPIC + "all", MAIN_TOPIC + generateClientId() + "/"};
        MQTTTopicFactory.getInstance(this).setTopic(topic);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show();
        // Each start request posts one message to ServiceHandler, which runs the
        // connect-then-subscribe sequence; START_NOT_STICKY means the system does not recreate the
        // service on its own after killing it.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // This is set first, so a retry loop still running in ServiceHandler stops at its next
        // failed attempt.
        isDestroy = true;
        if (!isAlreadyConnected()) {
            Log.e(TAG, "Unable to disconnect as we are not connected");
        } else {
            try {
                // A zero quiesce timeout disconnects at once, and the call blocks until that is
                // done; releaseClient then only closes the client.
                mqttClient.disconnect(0).waitForCompletion();
                Toast.makeText(this, "mqtt disconnect", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "mqtt disconnect");
            } catch (MqttException ex) {
                Toast.makeText(getApplicationContext(), "Something went wrong!" + ex.getMessage(), Toast.LENGTH_LONG).show();
                Log.e(TAG, "Something went wrong!", ex);
            }
        }
        releaseClient();
        // Quitting the looper ends the worker thread, and any messages still queued on it are
        // dropped.
        mServiceLooper.quit();
        stopSelf();
    }

    // Returns true once connected, and false only when connect throws while no client is
    // connected; ServiceHandler keeps retrying while this returns false. Each call discards the
    // previous client and builds a new one with in-memory persistence.
    public boolean connectToBroker() {
        try {
            BROKER_URL = getSharedPreferences("GoSignage", 0).getString("mqttBrokerUrl", "tcp://10.0.0.96:1883");
            releaseClient();
            mqttClient = new MqttAsyncClient(BROKER_URL, generateClientId(), new MemoryPersistence());
            Log.d(TAG, "start to connect broker : " + BROKER_URL);
            mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setKeepAliveInterval(keepAliveInterval);
            mqttClient.setCallback(mPushCallBack);
            // This is set before connect so that subscribe requests arriving during the attempt
            // are deferred; both listener callbacks clear it.
            isConnecting = true;
            IMqttToken connectToken = mqttClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    isConnecting = false;
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    isConnecting = false;
                }
            });

            // This blocks the worker thread until the connect ends; a failed connect surfaces here
            // as an MqttException.
            connectToken.waitForCompletion();

            return true;

        } catch (MqttException ex) {
            isConnecting = false;
            // An exception while the client already reports a connection still counts as success.
            if (!isAlreadyConnected()) {
                Log.e(TAG, "connect broker " + ex.toString());
                return false;
            } else {
                return true;
            }
        }
    }

    private boolean isAlreadyConnected() {
        if (mqttClient != null && mqttClient.isConnected()) {
            return true;
        }
        return false;
    }

    private void releaseClient() {
        if (mqttClient == null) return;
        try {
            // A connected client is disconnected before close; failures are only logged, and
            // mqttClient keeps the closed instance until the next connectToBroker replaces it.
            if (mqttClient.isConnected()) mqttClient.disconnect(0).waitForCompletion();
            mqttClient.close();
        } catch (MqttException ex) {
            Log.e(TAG, "release client failed", ex);
        }
    }

    public void subscribeToTopic(String topicName[]) {
        // This builds one QoS entry per topic set to defQOS, so two topics give {1, 1}.
        int qosTemp[] = new int[topicName.length];
        for (int i = 0; i < topicName.length; i++) {
            qosTemp[i] = defQOS;
        }
        subscribeToTopic(topicName, qosTemp);
    }

    public void subscribeToTopic(String subscriptionTopic[], int subscriptionQos[]) {
        // While a connect is in progress, the request is packed into a Bundle and posted to
        // incomingHandler after 1000 ms; the MSG_SUBSCRIBE_TO_BROKER case then calls back here,
        // and this repeats each second until isConnecting clears.
        if (this.isConnecting) {
            Log.w(TAG, "We are connecting to the broker");
            Message msg = Message.obtain(mServiceHandler, MSG_SUBSCRIBE_TO_BROKER);
            Bundle data = new Bundle();
            data.putStringArray("topic", subscriptionTopic);
            data.putIntArray("qos", subscriptionQos);
            msg.setData(data);
            incomingHandler.sendMessageDelayed(msg, 1000);
        } else if (!isAlreadyConnected()) {
            Log.e(TAG, "Unable to subscribe as we are not connected");
        } else {
            try {
                // This refreshes the topic field that unsubscribeAllTables later scans; the
                // subscribe call itself uses the arguments, not the stored list.
                topic = MQTTTopicFactory.getInstance(this).getTopic();
                Log.d(TAG, "TOPIC subscribed");
                for (String T : topic) Log.d(TAG, T);

                // The subscribe is asynchronous and its token is not awaited, so a later
                // broker-side failure is not caught here.
                mqttClient.subscribe(subscriptionTopic, subscriptionQos);
                Log.d(TAG, "subscribe");
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "subscribe failed - illegal argument", ex);
            } catch (MqttException ex) {
                Log.e(TAG, "subscribe failed - MQTT exception", ex);
            } catch (Exception ex) {
                Log.e(TAG, "subscribe failed", ex);
            }
        }
    }

    public void unsubscribeToTopic(final String[] unsubscribeTopic) {
        // Unlike subscribe, this call is not deferred while a connect is in progress; it is simply
        // dropped.
        if (!isAlreadyConnected()) {
            Log.e(TAG, "Unable to unsubscribe as we are not connected");
        } else {
            try {
                topic = MQTTTopicFactory.getInstance(this).getTopic();
                Log.d(TAG, "TOPIC subscribed");
                for (String T : topic) Log.d(TAG, T);

                mqttClient.unsubscribe(unsubscribeTopic);
                Log.d(TAG, "unsubscribe");
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "unsubscribe failed - illegal argument", ex);
            } catch (MqttException ex) {
                Log.e(TAG, "unsubscribe failed - MQTT exception", ex);
            } catch (Exception ex) {
                Log.e(TAG, "unsubscribe failed", ex);
            }
        }
    }

    public void unsubscribeAllTables() {
        ArrayList<String> tableTopics = new ArrayList<String>();
        // This picks every cached topic that contains "table"; for example, {"wo/gs/all",
        // "wo/gs/table5"} unsubscribes only "wo/gs/table5", and nothing is sent when nothing
        // matches. The topic store itself is left as it is.
        for (String t : topic) if (t.contains("table")) tableTopics.add(t);
        if (tableTopics.size() > 0) {
            String[] tableTopicsArray = tableTopics.toArray(new String[tableTopics.size()]);
            unsubscribeToTopic(tableTopicsArray);
        }
    }


    @SuppressLint("DefaultLocale")
    private String generateClientId() {
        if (mqttClientId == null) {
            // A 16-character ID is kept whole after upper-casing; only IDs longer than 22
            // characters are cut.
            mqttClientId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID).toUpperCase(Locale.getDefault());
            if (mqttClientId.length() > MAX_MQTT_CLIENTID_LENGTH) {
                mqttClientId = mqttClientId.substring(0, MAX_MQTT_CLIENTID_LENGTH);
            }
        }
        return mqttClientId;
    }

    public boolean publishToTopic(String topic, String messageStr) {
        if (!isAlreadyConnected()) {
            Log.e(TAG, "Unable to publish as we are not connected");
        } else {
            try {
                Log.d(TAG, "publish start");
                // Publishes at defQOS without the retained flag, then waits up to 1 s. The result
                // is token.isComplete(), so a delivery slower than that returns false; every
                // exception path also returns false.
                IMqttDeliveryToken token = mqttClient.publish(topic, messageStr.getBytes(), this.defQOS, false, null, null);
                token.waitForCompletion(1000);
                Log.d(TAG, "publish complete");
                return token.isComplete();
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "publish failed - illegal argument", ex);
            } catch (MqttException ex) {
                Log.e(TAG, "publish failed - MQTT exception", ex);
            } catch (Exception ex) {
                Log.d(TAG, "publish failed", ex);
            }
        }
        return false;
    }

    // Created with no Looper argument, this handler runs on the looper of the thread that
    // constructs the service.
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_REGISTER_CLIENT:
                        mClients.add(msg.replyTo);
                        break;
                    case MSG_UNREGISTER_CLIENT:
                        mClients.remove(msg.replyTo);
                        break;
                    case MSG_SUBSCRIBE_TO_BROKER:
                        String[] subTopic = msg.getData().getStringArray("topic");
                        int[] subQOS = msg.getData().getIntArray("qos");
                        // When no qos array is given, each topic falls back to defQOS.
                        if (subQOS == null) {
                            subQOS = new int[subTopic.length];
                            for (int i = 0; i < subTopic.length; i++) {
                                subQOS[i] = defQOS;
                            }
                        }
                        subscribeToTopic(subTopic, subQOS);
                        break;
                    case MSG_UNSUBSCRIBE_TO_BROKER:
                        String[] unsubTopic = msg.getData().getStringArray("topic");
                        unsubscribeToTopic(unsubTopic);
                        break;
                    case MSG_PUBLISH_TO_BROKER:
                        String pubTopic = msg.getData().getString("topic");
                        String pubMessage = msg.getData().getString("message");
                        int replyWhat = msg.getData().getInt("replyWhat");
                        boolean status = publishToTopic(pubTopic, pubMessage);
                        // A replyWhat of 0 means no reply. A reply with status false goes to
                        // msg.replyTo only when the publish fails.
                        if (replyWhat != 0 && status == false) {
                            Message replyMsg = Message.obtain(null, replyWhat);
                            Bundle replyMsgData = new Bundle();
                            replyMsgData.putBoolean("status", status);
                            replyMsg.setData(replyMsgData);
                            msg.replyTo.send(replyMsg);
                        }
                        break;
                    case MSG_RECONNECT_TO_BROKER:
                        // This acts only when disconnected: it replaces the worker thread and
                        // handler, then posts one message to rerun connect-and-subscribe.
                        if (!isAlreadyConnected()) {
                            mServiceLooper.quit();
                            HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
                            thread.start();
                            mServiceLooper = thread.getLooper();
                            mServiceHandler = new ServiceHandler(mServiceLooper);
                            mServiceHandler.sendMessage(mServiceHandler.obtainMessage());
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception ex) {
                // Any exception from a case, such as a RemoteException on reply or a missing topic
                // array, is logged here so that the handler keeps running.
                Log.d(TAG, "IncomingHandler", ex);
            }
        }
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                //retry on connection fail
                while (!connectToBroker()) {
                    if (isDestroy) return;
                    Thread.sleep(retryToBroker);
                }
                // After connecting, this subscribes to every stored topic at defQOS.
                String[] topic = MQTTTopicFactory.getInstance(getApplicationContext()).getTopic();
                int[] qos = new int[topic.length];
                for (int i = 0; i < topic.length; i++) {
                    qos[i] = defQOS;
                }
                subscribeToTopic(topic, qos);

                Toast.makeText(getApplicationContext(), "Mqtt start normal", Toast.LENGTH_SHORT).show();
            } catch (InterruptedException ex) {
                Toast.makeText(getApplicationContext(), "Something went wrong!" + ex.getMessage(), Toast.LENGTH_LONG).show();
                Log.e(TAG, "Something went wrong!", ex);
            }
        }
    }

}
