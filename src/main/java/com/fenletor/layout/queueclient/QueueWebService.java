/*
 * Talks to a queue ticket server over HTTP and turns its JSON replies into app state. Every
 * request URL is the stored server base plus a fixed path, so setServerUrl has to run on the
 * shared instance before any call. Two background tasks download the global config and the
 * customization, write the values into the QueueConfig and QueueCustomization singletons, and then
 * report to a Listener on the main thread. A ticket request is a form POST whose endpoint and
 * reply layout depend on the server version stored in QueueConfig, so the config should be loaded
 * first. After a successful ticket, the registered QueueResponseListener is told and a
 * ticket-panel update is sent without waiting for its result.
 */
package com.fenletor.layout.queueclient;

import android.os.AsyncTask;
import android.util.Log;

import com.fenletor.common.Listener;
import com.fenletor.layout.queueclient.model.Period;
import com.fenletor.layout.queueclient.model.QueueConfig;
import com.fenletor.layout.queueclient.model.QueueCustomization;
import com.fenletor.layout.queueclient.model.QueueRequestDAO;
import com.fenletor.layout.queueclient.model.QueueResponseDAO;
import com.fenletor.layout.queueclient.model.TicketGroupRangeDAO;

import io.github.g00fy2.versioncompare.Version;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance holds the server base URL and the ticket response listener, and its inner tasks
 * read both through the outer instance.
 */
public class QueueWebService {
    public static final String TAG = QueueWebService.class.getSimpleName();
    /**
     * Used for both the connect timeout and the socket read timeout of every request, so each
     * phase can wait up to 6000 ms.
     */
    static final int REQUEST_TIMEOUT_ms = 6000;

    private static QueueWebService instance = null;

    /**
     * Creates the instance lazily. The method is synchronized so two threads calling at the same
     * time still get one shared instance and one serverUrl.
     */
    public static synchronized QueueWebService getInstance() {
        if (instance == null) {
            instance = new QueueWebService();
        }
        return instance;
    }

    /**
     * Plain GET with no query parameters. A body that is not a JSON object comes back as a generic
     * Exception with a fixed message.
     */
    public JSONObject getAppsGlobalConfig() throws Exception {
        return getJSONFromUrlUsingGET(getGlobalConfigURL(), null);
    }

    public JSONObject getAppsGlobalCustomization() throws Exception {
        return getJSONFromUrlUsingGET(getGlobalCustomizationURL(), null);
    }

    /**
     * Starts the config download off the main thread. The listener is called from onPostExecute
     * without a null check, so it must not be null.
     */
    public void getGlobalAppsConfigFromServer(Listener listener) {
        new GetGlobalAppsConfigWebServiceTask().setListener(listener).execute();
    }

    /**
     * Same pattern as the config fetch, but the task fills QueueCustomization and installs
     * fallback colours when it fails.
     */
    public void getGlobalAppsCustomizationFromServer(Listener listener) {
        new GetGlobalAppsCustomizationWebServiceTask().setListener(listener).execute();
    }

    /**
     * Read only by QueueWebServiceTask.onPostExecute. While it is null, ticket results are dropped
     * without any callback.
     */
    private QueueResponseListener responseListener;
    /**
     * Base put in front of every path. With the empty default, a URL is only a relative path such
     * as "/goqueue.json", so a real base must be set first.
     */
    private String serverUrl = "";

    public void setResponseListener(QueueResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    public QueueResponseListener getResponseListener() {
        return responseListener;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Relative paths. getGlobalConfigURL and getGlobalCustomizationURL append them to serverUrl,
     * giving serverUrl + "/goqueue.json" and serverUrl + "/goqueue_customization.json".
     */
    private static String globalConfigURL = "/goqueue.json";
    private static String globalCustomizationURL = "/goqueue_customization.json";
    /**
     * Keys read from the global config JSON by GetGlobalAppsConfigWebServiceTask. Some are
     * required (getString or getBoolean) and others are optional with defaults (optBoolean or
     * optString).
     */
    public static String KEY_globalConfig_service_enable = "serviceEnable";
    public static String KEY_globalConfig_break_time_enable = "breakTimeEnable";
    public static String KEY_globalConfig_remote_queuing_enable = "remoteQueuingEnable";
    public static String KEY_globalConfig_queue_type = "queuetype";
    public static String KEY_globalConfig_min = "min";
    public static String KEY_globalConfig_max = "max";
    public static String KEY_globalConfig_prefix = "prefix";
    public static String KEY_globalConfig_shop_address = "shopaddress";
    public static String KEY_globalConfig_shop_address_en = "shopaddressEN";
    public static String KEY_globalConfig_shop_code = "shopcode";
    public static String KEY_globalConfig_server_ip = "serverip";
    public static String KEY_globalConfig_server_port = "serverPort";
    public static String KEY_globalConfig_max_request = "maxrequest";
    public static String KEY_globalConfig_max_request_msg = "maxrequestmsg";
    public static String KEY_globalConfig_pax_warning = "paxwarning";
    public static String KEY_globalConfig_pax_warning_msg = "paxwarningmsg";
    public static String KEY_globalConfig_pax_warning_msg_en = "paxwarningmsgEN";
    public static String KEY_globalConfig_queue_interruptable = "queueInterruptable";
    public static String KEY_globalConfig_sound_from = "soundFrom";
    public static String KEY_globalConfig_input_tel = "inputTel";
    public static String KEY_globalConfig_input_tel_pattern = "inputTelPattern";
    public static String KEY_globalConfig_input_tel_msg = "inputTelMsg";
    public static String KEY_globalConfig_has_ivrs = "hasIvrs";
    /**
     * Each queueCategory entry must carry "code" and "label". The code becomes the map key and an
     * item in the ordered category list.
     */
    public static String KEY_globalConfig_queueCategory = "queueCategory";
    public static String KEY_globalConfig_code = "code";
    public static String KEY_globalConfig_label = "label";
    public static String KEY_globalConfig_period = "period";
    /**
     * These period keys hold the same text as the category keys, but they are read from the
     * entries of the "period" array.
     */
    public static String KEY_globalConfig_period_code = "code";
    public static String KEY_globalConfig_period_label = "label";
    public static String KEY_globalConfig_period_from = "from";
    public static String KEY_globalConfig_period_to = "to";
    public static String KEY_globalConfig_period_date = "date";
    public static String KEY_globalConfig_period_category = "category";

    /**
     * Keys read from the customization JSON. background, font, top, bottom, textZh, textEn, sizeZh
     * and sizeEn are reused inside several nested section objects.
     */
    public static String KEY_globalCustomization_menu_item_called = "menu_item_called";
    public static String KEY_globalCustomization_queue_group = "queue_group";
    public static String KEY_globalCustomization_buttons_default = "buttons_default";
    public static String KEY_globalCustomization_button_selected = "button_selected";
    public static String KEY_globalCustomization_num_of_ppl_field = "numOfPplField";
    public static String KEY_globalCustomization_number_button = "numberButton";
    public static String KEY_globalCustomization_quota_exceed = "quotaExceed";
    public static String KEY_globalCustomization_your_number_field = "yourNumberField";
    public static String KEY_globalCustomization_waiting_number_field = "waitingNumberField";
    public static String KEY_globalCustomization_terms_field = "termsField";
    public static String KEY_globalCustomization_instructions = "instructions";
    public static String KEY_globalCustomization_telInstructions = "telInstructions";
    public static String KEY_globalCustomization_sufficient_mode = "sufficientMode";
    public static String KEY_globalCustomization_service_disabled = "serviceDisabled";
    public static String KEY_globalCustomization_break_time = "breakTime";
    public static String KEY_globalCustomization_top = "top";
    public static String KEY_globalCustomization_bottom = "bottom";
    public static String KEY_globalCustomization_background = "background";
    public static String KEY_globalCustomization_sub_background = "subBackground";
    public static String KEY_globalCustomization_font = "font";
    public static String KEY_globalCustomization_textZh = "textZh";
    public static String KEY_globalCustomization_textEn = "textEn";
    public static String KEY_globalCustomization_sizeZh = "sizeZh";
    public static String KEY_globalCustomization_sizeEn = "sizeEn";
    public static String KEY_globalCustomization_size = "size";
    public static String KEY_globalCustomization_ticket = "ticket";
    public static String KEY_globalCustomization_ticketHeight = "height";
    public static String KEY_globalCustomization_ticketNoZh = "ticketNoZh";
    public static String KEY_globalCustomization_ticketNoEn = "ticketNoEn";
    public static String KEY_globalCustomization_numOfPplZh = "numOfPplZh";
    public static String KEY_globalCustomization_numOfPplEn = "numOfPplEn";
    public static String KEY_globalCustomization_alertZh = "alertZh";
    public static String KEY_globalCustomization_alertEn = "alertEn";
    public static String KEY_globalCustomization_expiredZh = "expiredZh";
    public static String KEY_globalCustomization_expiredEn = "expiredEn";

    /**
     * Query parameter name used to build the legacy service.ashx URLs.
     */
    public static String KEY_action = "action";

    // Queue request
    public static String KEY_QUEUE_action_value = "requestTicket";
    /**
     * Evaluates to "/service.ashx?action=requestTicket". getNextQueueNumber uses it when the
     * stored server version is below 3.2.0.
     */
    private static String queueURL = "/service.ashx?"+KEY_action+"="+KEY_QUEUE_action_value;
    /**
     * Endpoint for servers at version 3.2.0 or later. The form fields are the same, plus
     * source=client and without the version field.
     */
    private static String queueV3URL = "/api/v3/requestTicket";
    /**
     * Form field names for the ticket request. "ppl" and "group" are also read back from legacy
     * replies.
     */
    public static String KEY_QUEUE_id= "id";
    public static String KEY_QUEUE_shopCode= "shopCode";
    public static String KEY_QUEUE_tel = "tel";
    public static String KEY_QUEUE_ppl = "ppl";
    public static String KEY_QUEUE_ticket_column = "ticket_column";
    public static String KEY_QUEUE_special_request = "specialrequest";
    public static String KEY_QUEUE_category = "category";
    public static String KEY_QUEUE_ivrs_lang = "ivrsLang";
    public static String KEY_QUEUE_response = "response";
    public static String KEY_QUEUE_numberX = "number";
    public static String KEY_QUEUE_group = "group";
    public static String KEY_QUEUE_prefix = "ticket_prefix";
    public static String KEY_QUEUE_ticket_number = "ticketnumber";
    public static String KEY_QUEUE_version = "version";

    /* v3 */
    public static String KEY_QUEUE_pax = "pax";
    public static String KEY_QUEUE_fullTicketNo = "fullTicketNo";
    public static String KEY_QUEUE_source = "source";
    public static String KEY_QUEUE_source_client = "client";

    //Update Ticket Panel
    private static String KEY_UpdateTicketPanel_action_value = "updateTicketPanel";
    /**
     * Evaluates to "/service.ashx?action=updateTicketPanel". It is posted with showLate=false
     * after every successful ticket.
     */
    private static String updateTicketPanelURL = "/service.ashx?" + KEY_action + "=" + KEY_UpdateTicketPanel_action_value;

    private static String KEY_CheckServiceStatus_action_value = "checkServiceStatus";
    /**
     * Legacy status check. The reply is returned as raw text and is not parsed.
     */
    private static String checkServiceStatusURL = "/service.ashx?" + KEY_action + "=" + KEY_CheckServiceStatus_action_value;

    private static String KEY_CheckQueuingQuotaExceed_action_value = "checkQueuingQuotaExceed";
    private static String checkQueuingQuotaExceedURL = "/service.ashx?" + KEY_action + "=" + KEY_CheckQueuingQuotaExceed_action_value;

    // System status
    private static String KEY_CheckSystemStatus_action_value = "checkSystemStatus";
    /**
     * Status check whose reply is parsed as a JSON object. CheckSystemStatusWebServiceTaskV3 calls
     * it.
     */
    private static String checkSystemStatusURL = "/service.ashx?" + KEY_action + "=" + KEY_CheckSystemStatus_action_value;

    //Update Ticket Panel
    public static String KEY_showLate = "showLate";


    /**
     * Copies the request DAO into form fields in a fixed order, then adds one version-specific
     * field and POSTs it. The version comes from QueueConfig, which
     * GetGlobalAppsConfigWebServiceTask fills (it defaults to "2.0" when the config omits it). The
     * result can be null when the reply has no content.
     */
    public JSONObject getNextQueueNumber(QueueRequestDAO r) throws Exception {
        List<NameValuePair> passdata = new ArrayList<>();

        passdata.add(new BasicNameValuePair(KEY_QUEUE_id, r.getId()));
        passdata.add(new BasicNameValuePair(KEY_QUEUE_shopCode, r.getShopCode()));
        passdata.add(new BasicNameValuePair(KEY_QUEUE_tel, r.getTel()));
        passdata.add(new BasicNameValuePair(KEY_QUEUE_ppl, r.getPpl()));
        passdata.add(new BasicNameValuePair(KEY_QUEUE_ticket_column, r.getTicket_column()));
        passdata.add(new BasicNameValuePair(KEY_QUEUE_special_request, r.getSpecialRequestString()));
        passdata.add(new BasicNameValuePair(KEY_QUEUE_category, r.getCategory()));
        passdata.add(new BasicNameValuePair(KEY_QUEUE_ivrs_lang, r.getIvrsLang()));

        // Example: version "3.1.9" is below 3.2.0, so the legacy URL is used and "version=3.1.9"
        // is added. Version "3.2.0" uses the v3 URL with "source=client" and sends no version
        // field.
        if (new Version(QueueConfig.getInstance().getVersion()).isAtLeast("3.2.0")) {
            passdata.add(new BasicNameValuePair(KEY_QUEUE_source, KEY_QUEUE_source_client));
            return getJSONFromUrlUsingPOST(getNextQueueNumberURLV3(), passdata);
        } else {
            passdata.add(new BasicNameValuePair(KEY_QUEUE_version, QueueConfig.getInstance().getVersion()));
            return getJSONFromUrlUsingPOST(getNextQueueNumberURL(), passdata);
        }
    }

    /**
     * POSTs the single field showLate=false and returns the parsed reply. Callers in this file
     * ignore the reply.
     */
    public JSONObject getUpdateTicketPanel() throws Exception {
        List<NameValuePair> passdata = new ArrayList<>();
        passdata.add(new BasicNameValuePair(KEY_showLate, "false"));
        return getJSONFromUrlUsingPOST(getUpdateTicketPanelURL(), passdata);
    }

    /**
     * Returns the body text unparsed: each line followed by "\n", or "" when there is no content.
     */
    public String checkServiceStatus() throws Exception {
        return makeHttpRequest(serverUrl + checkServiceStatusURL, null);
    }

    public String checkQueuingQuotaExceed() throws Exception {
        return makeHttpRequest(serverUrl + checkQueuingQuotaExceedURL, null);
    }

    /**
     * GET with the reply parsed into a JSONObject. An unparsable body throws a generic Exception.
     */
    public JSONObject checkSystemStatus() throws Exception {
        return getJSONFromUrlUsingGET(serverUrl + checkSystemStatusURL, null);
    }

    public String getGlobalConfigURL() {
        return serverUrl + globalConfigURL;
    }

    public String getGlobalCustomizationURL() {
        return serverUrl + globalCustomizationURL;
    }

    private String getNextQueueNumberURL() {
        return serverUrl + queueURL;
    }

    private String getNextQueueNumberURLV3() {
        return serverUrl + queueV3URL;
    }

    private String getUpdateTicketPanelURL() {
        return serverUrl + updateTicketPanelURL;
    }

    /**
     * Sends a GET, reads the whole body as UTF-8 text and returns it. Every call builds a fresh
     * DefaultHttpClient and shuts its connection manager down on each exit path, so nothing is
     * shared between calls. The status code is not examined, so any body the server sends back is
     * returned the same way.
     */
    public String makeHttpRequest(String url, List<NameValuePair> params) throws Exception {
        // Making HTTP request
        HttpResponse httpResponse;
        HttpEntity httpEntity;
        InputStream iStream = null;
        String json = "";
        DefaultHttpClient httpClient = null;
        try {
            // The timeouts are set on these params before the client is built, because the client
            // reads its settings at construction.
            HttpParams httpParameters = new BasicHttpParams();

            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT_ms);
            //Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, REQUEST_TIMEOUT_ms);

            httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet;
            // appending params to url
            if (params != null) {
                // Encodes each pair as UTF-8 and joins them with "&". For example, ppl=2 and
                // tel="1 2" become "ppl=2&tel=1+2", which is appended after "?".
                String paramString = URLEncodedUtils.format(params, "utf-8");

                httpGet = new HttpGet(url + "?" + paramString);
            } else {
                httpGet = new HttpGet(url);
                Log.d("FULL URL ==> ", httpGet.getURI().toString());
            }

            // Only the request, entity and stream acquisition are inside this try. Reading the
            // body is handled separately below.
            httpResponse = httpClient.execute(httpGet);
            httpEntity = httpResponse.getEntity();
            iStream = httpEntity.getContent();

        } catch (Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
            if (httpClient != null) httpClient.getConnectionManager().shutdown();
            throw e;
        }

        // A null content stream skips reading, so json stays "" and the method returns an empty
        // string.
        if (iStream != null) {
            BufferedReader reader = null;
            try {
                // readLine strips line endings, and each line gets "\n" back. A one-line body "{}"
                // therefore becomes "{}\n", which JSONObject still accepts because trailing
                // whitespace is allowed.
                reader = new BufferedReader(new InputStreamReader(iStream, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    Log.d(TAG, "reader.readLine()." + "......" + "[ " + line + " ] ");
                    sb.append(line + "\n");
                }
                Log.d(TAG, "StringBuilder != NULL");
                json = sb.toString();
                Log.e("JSON", json);

            } catch (Exception e) {
                Log.d(TAG, e.toString());
                Log.e("Buffer Error", "Error converting result " + e.toString());
                httpClient.getConnectionManager().shutdown();
                throw e;
            } finally {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.d("JSON", e.toString());
                }
                try {
                    iStream.close();
                } catch (Exception e) {
                    Log.d("JSON", e.toString());
                }
            }
            Log.d(TAG, " ......!!!!!!......2");
        }
        // return JSON String
        httpClient.getConnectionManager().shutdown();
        return json;
    }

    // function get json from url using GET
    private JSONObject getJSONFromUrlUsingGET(String url, List<NameValuePair> params) throws Exception {

        // Making HTTP request
        String json = makeHttpRequest(url, params);

        // try parse the string to a JSON object
        JSONObject jObj;
        try {
            jObj = new JSONObject(json);
        } catch (Exception e) {
            Log.d("JSON Parser", "Error parsing data " + e.toString());
            throw new Exception("Error parsing JSON data");
        }
        // return JSON Object
        return jObj;
    }



    // function get json from url using POST
    private JSONObject getJSONFromUrlUsingPOST(String url, List<NameValuePair> params) throws Exception {
        // Making HTTP request
        HttpResponse httpResponse;
        HttpEntity httpEntity;
        InputStream iStream = null;
        DefaultHttpClient httpClient = null;
        try{
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT_ms);
			//Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, REQUEST_TIMEOUT_ms);
			
			httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            // UrlEncodedFormEntity keeps its content in memory, so reading it here for the log
            // still leaves it available to send below.
            Log.d("FULL URL ==> ", httpPost.getURI() + "&" + EntityUtils.toString(httpPost.getEntity()));

			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			iStream = httpEntity.getContent();
		
		} catch (Exception e) {
            Log.d(TAG, e.toString());
			e.printStackTrace();
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
			throw e;
		}
        // The status line is only logged. A non-success status with a body is still read and
        // parsed.
        Log.d(TAG," ......!!!!!!......1 "+httpResponse.getStatusLine());
        String json = null;
        if (iStream != null) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(iStream, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    Log.d(TAG, "reader.readLine()." + "......" + "[ " + line + " ] ");
                    sb.append(line + "\n");
                }
                Log.d(TAG, "StringBuilder != NULL" );

                json = sb.toString();
                Log.e("JSON", json);

            } catch (Exception e) {
                Log.d(TAG, e.toString());
                Log.e("Buffer Error", "Error converting result " + e.toString());
                throw e;
            } finally {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.d("JSON", e.toString());
                }
                try {
                    iStream.close();
                } catch (Exception e) {
                    Log.d("JSON", e.toString());
                }
                httpClient.getConnectionManager().shutdown();
            }
            Log.d(TAG," ......!!!!!!......2");

            // try parse the string to a JSON object

            JSONObject jObj = null;
            // Parsing happens after the client is closed because the full text is already in json.
            try {
                jObj = new JSONObject(json);
            } catch (JSONException e) {
                Log.d("JSON Parser", "Error parsing data " + e.toString());
                throw e;
            }

            // return JSON Object
            Log.d(TAG," ......!!!!!!......3");
            return jObj;

        } else {

            httpClient.getConnectionManager().shutdown();
            return null;
        }

    }

    /**
     * Downloads the global config and writes each value into the shared QueueConfig singleton as
     * it is parsed. A failure partway leaves the earlier fields updated and the later ones
     * unchanged, and stores the exception for onPostExecute.
     */
    class GetGlobalAppsConfigWebServiceTask extends AsyncTask<Void, Void, Void> {
        QueueConfig config;
        Listener listener;

        public GetGlobalAppsConfigWebServiceTask setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        protected Void doInBackground(Void... param) {
            Log.d(TAG, "GlobalAppsConfigResponse :  1");
            // Kept in a field because onPostExecute reads the stored exception from the same
            // object.
            config = QueueConfig.getInstance();
            // Clears any exception left by an earlier run, so a null in onPostExecute means this
            // run succeeded.
            config.setException(null);
            Log.d(TAG, "GlobalAppsConfigResponse :  2");

            try {
                JSONObject jsonObject = getAppsGlobalConfig();

                Log.d(TAG, "GlobalAppsConfigResponse :  3");
                // When "version" is missing, "2.0" is stored, which sends ticket requests to the
                // legacy URL and reads legacy reply fields.
                String version = jsonObject.optString("version", "2.0");
                config.setVersion(version);
                Log.d(TAG,"version : " + config.getVersion());


                // Optional flags with defaults: serviceEnable true, breakTimeEnable false,
                // remoteQueuingEnable true.
                boolean serviceEnable = jsonObject.optBoolean(KEY_globalConfig_service_enable, true);
                config.setServiceEnable(serviceEnable);

                boolean breakTimeEnable = jsonObject.optBoolean(KEY_globalConfig_break_time_enable, false);
                config.setBreakTimeEnable(breakTimeEnable);

                boolean remoteQueuingEnable = jsonObject.optBoolean(KEY_globalConfig_remote_queuing_enable, true);
                config.setRemoteQueuingEnable(remoteQueuingEnable);

                // From here, getString makes each key required. A missing key throws a
                // JSONException that skips every later field and goes to the catch.
                config.setShopAddress(
                        jsonObject.getString(KEY_globalConfig_shop_address));
                Log.d(TAG,"ShopAddress : " + config.getShopAddress());

                config.setShopAddressEN(
                        jsonObject.getString(KEY_globalConfig_shop_address_en));
                Log.d(TAG,"ShopAddressEN : " + config.getShopAddressEN());

                config.setShopCode(
                        jsonObject.getString(KEY_globalConfig_shop_code));
                Log.d(TAG,"ShopCode : " + config.getShopCode());

                config.setServerIp(
                        jsonObject.getString(KEY_globalConfig_server_ip));
                Log.d(TAG,"ServerIp : " + config.getServerIp());

                config.setServerPort(
                        jsonObject.getString(KEY_globalConfig_server_port));
                Log.d(TAG,"ServerPort : " + config.getServerPort());

                config.setMaxRequest(
                        jsonObject.getString(KEY_globalConfig_max_request));
                Log.d(TAG,"MaxRequest : " + config.getMaxRequest());

                config.setMaxRequestMsg(
                        jsonObject.getString(KEY_globalConfig_max_request_msg));
                Log.d(TAG,"MaxRequestMsg : " + config.getMaxRequestMsg());

                config.setPaxWarning(
                        jsonObject.getString(KEY_globalConfig_pax_warning));
                Log.d(TAG,"PaxWarning : " + config.getPaxWarning());

                String paxWarningMsg = jsonObject.getString(
                        KEY_globalConfig_pax_warning_msg);
                config.setPaxWarningMsg(paxWarningMsg);
                Log.d(TAG,"PaxWarningMsg : " + config.getPaxWarningMsg());

                String paxWarningMsgEN = jsonObject.getString(
                        KEY_globalConfig_pax_warning_msg_en);
                config.setPaxWarningMsgEN(paxWarningMsgEN);
                Log.d(TAG,"PaxWarningMsgEN : " + config.getPaxWarningMsgEN());

                // Interruptable
                Boolean queueInterruptable = jsonObject.getBoolean(KEY_globalConfig_queue_interruptable);
                config.setQueueInterruptable(queueInterruptable);
                Log.d(TAG,"QueueInterruptable : " + config.getQueueInterruptable());

                // optString yields "" when the key is absent, and then the stored value is left
                // unchanged. Otherwise only the first character is kept, upper-cased: "client"
                // becomes "C".
                String soundFrom = jsonObject.optString(KEY_globalConfig_sound_from);
                if(!soundFrom.isEmpty()) {
                    config.setSoundFromClient(soundFrom.substring(0, 1).toUpperCase());
                    Log.d(TAG,"soundFrom : " + config.getSoundFromClient());
                }

                boolean inputTel = jsonObject.optBoolean(KEY_globalConfig_input_tel, false);
                config.setInputTel(inputTel);

                // optString stores "" when the key is absent, so an earlier pattern or message is
                // overwritten.
                String inputTelPattern = jsonObject.optString(KEY_globalConfig_input_tel_pattern);
                config.setInputTelPattern(inputTelPattern);

                String inputTelMsg = jsonObject.optString(KEY_globalConfig_input_tel_msg);
                config.setInputTelMsg(inputTelMsg);

                boolean hasIvrs = jsonObject.optBoolean(KEY_globalConfig_has_ivrs, false);
                config.setHasIvrs(hasIvrs);

                // "queuetype" is required. The list held by QueueConfig is emptied and then
                // refilled from it. prefixID is the entry's position as text,
                // e.g. the third entry gets "2".
                JSONArray ja_type = jsonObject.getJSONArray(KEY_globalConfig_queue_type);
                config.getQueueTypeList().clear();
                for(int i=0; i<ja_type.length(); i++) {
                    JSONObject qtype = ja_type.getJSONObject(i);
                    TicketGroupRangeDAO t = new TicketGroupRangeDAO();
                    t.setPrefixID("" + i);
                    // prefix, min and max are required in each entry. A missing one aborts the
                    // parse and leaves the list holding only the entries added so far.
                    t.setPrefixLabel(qtype.getString(KEY_globalConfig_prefix));
                    t.setMin(qtype.getString(KEY_globalConfig_min));
                    t.setMax(qtype.getString(KEY_globalConfig_max));
                    config.getQueueTypeList().add(t);
                }

                // queue category list
                JSONArray jaCategory = jsonObject.optJSONArray(KEY_globalConfig_queueCategory);
                if (jaCategory != null) {
                    HashMap<String, String> categoryMap = new HashMap<>();
                    List<String> categoryList = new ArrayList<>();
                    for (int i=0 ; i<jaCategory.length() ; i++) {
                        JSONObject category = jaCategory.getJSONObject(i);
                        String code = category.getString(KEY_globalConfig_code);
                        categoryMap.put(code, category.getString(KEY_globalConfig_label));
                        categoryList.add(code);
                    }
                    config.setQueueCategory(categoryMap);
                    config.setCategoryList(categoryList);
                }

                //category availability period
                JSONArray jaPeriod = jsonObject.optJSONArray(KEY_globalConfig_period);
                if (jaPeriod != null) {
                    ArrayList<Period> periodList = new ArrayList<>();
                    for (int i=0 ; i<jaPeriod.length() ; i++) {
                        JSONObject category = jaPeriod.getJSONObject(i);
                        Period period = new Period();
                        period.setCode(category.getString(KEY_globalConfig_period_code));
                        period.setLabel(category.getString(KEY_globalConfig_period_label));
                        period.setFrom(category.getString(KEY_globalConfig_period_from));
                        period.setTo(category.getString(KEY_globalConfig_period_to));

                        // Inner array j fills slot j of this 8-slot array. Slots without a
                        // matching inner array stay null. A ninth inner array throws
                        // ArrayIndexOutOfBoundsException, which the outer catch records as the
                        // failure.
                        ArrayList<String>[] categoryAvailability = new ArrayList[8];
                        JSONArray jaAvailability = category.getJSONArray(KEY_globalConfig_period_category);
                        for (int j=0 ; j<jaAvailability.length() ; j++) {
                            ArrayList<String> dailyCategories = new ArrayList<>();
                            JSONArray jaAvailable = jaAvailability.getJSONArray(j);
                            for (int k=0 ; k<jaAvailable.length() ; k++) {
                                dailyCategories.add(jaAvailable.getString(k));
                            }
                            categoryAvailability[j] = dailyCategories;
                        }
                        period.setCategory(categoryAvailability);
                        periodList.add(period);
                    }
                    config.setPeriodList(periodList);
                }

            } catch (Exception e) {
                Log.d(TAG,"parse goQueue.json error", e);
                config.setException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground, so the listener can touch the UI. It
            // reads the exception stored by this run.
            if (config.getException() == null) {
                listener.onFinish();
            } else {
                listener.onFail(config.getException());
            }
        }
    }

    /**
     * Posts the ticket-panel update in the background without waiting for it. The reply is ignored
     * and errors are only logged.
     */
    public class UpdateTicketPanelWebServiceTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... param) {
            try {
                getUpdateTicketPanel();
            } catch (Exception e) {
                Log.d(QueueWebService.TAG, e.toString());
            }
            return null;
        }
    }

    /**
     * Runs the two legacy checks in order and discards both replies. If the first throws, the
     * second is skipped.
     */
    public class CheckSystemStatusWebServiceTaskV2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... param) {
            try {
                checkServiceStatus();
                checkQueuingQuotaExceed();
            } catch (Exception e) {
                Log.d(QueueWebService.TAG, e.toString());
            }
            return null;
        }
    }

    /**
     * Runs the single JSON status check for newer servers. The reply is discarded and errors are
     * only logged.
     */
    public class CheckSystemStatusWebServiceTaskV3 extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... param) {
            try {
                checkSystemStatus();
            } catch (Exception e) {
                Log.d(QueueWebService.TAG, e.toString());
            }
            return null;
        }
    }

    /**
     * Downloads the customization JSON into the QueueCustomization singleton. Some sections are
     * required and the rest are applied only when present. On any failure, it records the
     * exception and resets a fixed set of colours before the listener's onFail runs.
     */
    class GetGlobalAppsCustomizationWebServiceTask extends AsyncTask<Void, Void, Void> {
        QueueCustomization config;
        Listener listener;

        public GetGlobalAppsCustomizationWebServiceTask setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        protected Void doInBackground(Void... param) {
            config = QueueCustomization.getInstance();
            config.setException(null);

            try {
                JSONObject jsonObject = getAppsGlobalCustomization();

                // menu_item_called, buttons_default, button_selected, numOfPplField and
                // numberButton are required objects with required keys. A missing one jumps to the
                // fallback values in the catch.
                JSONObject calledMenuItemJSON = jsonObject.getJSONObject(KEY_globalCustomization_menu_item_called);
                config.setMenuItemCalledBG(calledMenuItemJSON.getString(KEY_globalCustomization_background));
                config.setMenuItemCalledFont(calledMenuItemJSON.getString(KEY_globalCustomization_font));

                JSONObject buttonDefaultJSON = jsonObject.getJSONObject(KEY_globalCustomization_buttons_default);
                config.setButtonsDefaultBG(buttonDefaultJSON.getString(KEY_globalCustomization_background));
                config.setButtonsDefaultFont(buttonDefaultJSON.getString(KEY_globalCustomization_font));

                JSONObject buttonSelectedJSON = jsonObject.getJSONObject(KEY_globalCustomization_button_selected);
                config.setButtonSelectedBG(buttonSelectedJSON.getString(KEY_globalCustomization_background));
                config.setButtonSelectedFont(buttonSelectedJSON.getString(KEY_globalCustomization_font));

                JSONObject numOfPplFieldJSON = jsonObject.getJSONObject(KEY_globalCustomization_num_of_ppl_field);
                config.setNumOfPplFieldTop(numOfPplFieldJSON.getString(KEY_globalCustomization_top));
                config.setNumOfPplFieldBottom(numOfPplFieldJSON.getString(KEY_globalCustomization_bottom));
                config.setNumOfPplFieldFont(numOfPplFieldJSON.getString(KEY_globalCustomization_font));

                JSONObject numberButtonJSON = jsonObject.getJSONObject(KEY_globalCustomization_number_button);
                config.setNumberButtonTop(numberButtonJSON.getString(KEY_globalCustomization_top));
                config.setNumberButtonBottom(numberButtonJSON.getString(KEY_globalCustomization_bottom));
                config.setNumberButtonFont(numberButtonJSON.getString(KEY_globalCustomization_font));

                // Top-level required strings. The same key names appear again inside the nested
                // sections.
                config.setBackground(jsonObject.getString(KEY_globalCustomization_background));
                config.setSubBackground(jsonObject.getString(KEY_globalCustomization_sub_background));
                config.setFont(jsonObject.getString(KEY_globalCustomization_font));

                // Required array. Each entry needs both background and font. A missing one stops
                // the loop with the two lists filled only up to that entry.
                JSONArray queueGroupJA = jsonObject.getJSONArray(KEY_globalCustomization_queue_group);
                config.getQueueGroupBG().clear();
                config.getQueueGroupFont().clear();
                for(int i=0; i<queueGroupJA.length(); i++){
                    JSONObject queueGroupJSON = queueGroupJA.getJSONObject(i);
                    // Background and font lists grow in step, one pair per queue group. They are
                    // emptied before the loop and then refilled.
                    config.getQueueGroupBG().add(queueGroupJSON.getString(KEY_globalCustomization_background));
                    config.getQueueGroupFont().add(queueGroupJSON.getString(KEY_globalCustomization_font));
                }
                // QuotaExceed
                JSONObject quotaExceedJSON = jsonObject.optJSONObject(KEY_globalCustomization_quota_exceed);
                if (quotaExceedJSON != null) {
                    config.setQuotaExceedTextZh(quotaExceedJSON.getString(KEY_globalCustomization_textZh));
                    config.setQuotaExceedTextEn(quotaExceedJSON.getString(KEY_globalCustomization_textEn));
                    config.setQuotaExceedSizeZh(quotaExceedJSON.getInt(KEY_globalCustomization_sizeZh));
                    config.setQuotaExceedSizeEn(quotaExceedJSON.getInt(KEY_globalCustomization_sizeEn));
                    config.setQuotaExceedFont(quotaExceedJSON.getString(KEY_globalCustomization_font));
                }

                // YourNumberField
                JSONObject yourNumberFieldJSON = jsonObject.optJSONObject(KEY_globalCustomization_your_number_field);
                if (yourNumberFieldJSON != null) {
                    config.setYourNumberFieldTextZh(yourNumberFieldJSON.getString(KEY_globalCustomization_textZh));
                    config.setYourNumberFieldTextEn(yourNumberFieldJSON.getString(KEY_globalCustomization_textEn));
                    config.setYourNumberFieldSizeZh(yourNumberFieldJSON.getInt(KEY_globalCustomization_sizeZh));
                    config.setYourNumberFieldSizeEn(yourNumberFieldJSON.getInt(KEY_globalCustomization_sizeEn));
                    config.setYourNumberFieldFont(yourNumberFieldJSON.getString(KEY_globalCustomization_font));
                }

                // WaitingNumberField
                JSONObject waitingNumberFieldJSON = jsonObject.optJSONObject(KEY_globalCustomization_waiting_number_field);
                if (waitingNumberFieldJSON != null) {
                    config.setWaitingNumFont(waitingNumberFieldJSON.getString(KEY_globalCustomization_font));
                    config.setWaitingNumSize(waitingNumberFieldJSON.getInt(KEY_globalCustomization_size));
                }

                // TermsField
                JSONObject termsFieldJSON = jsonObject.optJSONObject(KEY_globalCustomization_terms_field);
                if (termsFieldJSON != null) {
                    config.setTermsFieldTextZh(termsFieldJSON.getString(KEY_globalCustomization_textZh));
                    config.setTermsFieldTextEn(termsFieldJSON.getString(KEY_globalCustomization_textEn));
                    config.setTermsFieldSizeZh(termsFieldJSON.getInt(KEY_globalCustomization_sizeZh));
                    config.setTermsFieldSizeEn(termsFieldJSON.getInt(KEY_globalCustomization_sizeEn));
                    config.setTermsFieldFont(termsFieldJSON.getString(KEY_globalCustomization_font));
                }

                // Instructions
                JSONObject instructionsJSON = jsonObject.optJSONObject(KEY_globalCustomization_instructions);
                if (instructionsJSON != null) {
                    config.setInstructionsTextZh(instructionsJSON.getString(KEY_globalCustomization_textZh));
                    config.setInstructionsTextEn(instructionsJSON.getString(KEY_globalCustomization_textEn));
                    config.setInstructionsSizeZh(instructionsJSON.getInt(KEY_globalCustomization_sizeZh));
                    config.setInstructionsSizeEn(instructionsJSON.getInt(KEY_globalCustomization_sizeEn));
                    config.setInstructionsFont(instructionsJSON.getString(KEY_globalCustomization_font));
                }

                // TelInstructions
                JSONObject telInstructionsJSON = jsonObject.optJSONObject(KEY_globalCustomization_telInstructions);
                if (telInstructionsJSON != null) {
                    config.setTelInstructionsTextZh(telInstructionsJSON.getString(KEY_globalCustomization_textZh));
                    config.setTelInstructionsTextEn(telInstructionsJSON.getString(KEY_globalCustomization_textEn));
                    config.setTelInstructionsSizeZh(telInstructionsJSON.getInt(KEY_globalCustomization_sizeZh));
                    config.setTelInstructionsSizeEn(telInstructionsJSON.getInt(KEY_globalCustomization_sizeEn));
                    config.setTelInstructionsFont(telInstructionsJSON.getString(KEY_globalCustomization_font));
                }

                // SufficientMode
                JSONObject sufficientModeJSON = jsonObject.optJSONObject(KEY_globalCustomization_sufficient_mode);
                if (sufficientModeJSON != null) {
                    config.setSufficientModeTextZh(sufficientModeJSON.getString(KEY_globalCustomization_textZh));
                    config.setSufficientModeTextEn(sufficientModeJSON.getString(KEY_globalCustomization_textEn));
                    config.setSufficientModeSizeZh(sufficientModeJSON.getInt(KEY_globalCustomization_sizeZh));
                    config.setSufficientModeSizeEn(sufficientModeJSON.getInt(KEY_globalCustomization_sizeEn));
                    config.setSufficientModeBG(sufficientModeJSON.getString(KEY_globalCustomization_background));
                    config.setSufficientModeFont(sufficientModeJSON.getString(KEY_globalCustomization_font));
                }

                // ServiceDisabled
                JSONObject serviceDisabledJSON = jsonObject.optJSONObject(KEY_globalCustomization_service_disabled);
                if (serviceDisabledJSON != null) {
                    config.setServiceDisabledTextZh(serviceDisabledJSON.getString(KEY_globalCustomization_textZh));
                    config.setServiceDisabledTextEn(serviceDisabledJSON.getString(KEY_globalCustomization_textEn));
                    config.setServiceDisabledSizeZh(serviceDisabledJSON.getInt(KEY_globalCustomization_sizeZh));
                    config.setServiceDisabledSizeEn(serviceDisabledJSON.getInt(KEY_globalCustomization_sizeEn));
                    config.setServiceDisabledBG(serviceDisabledJSON.getString(KEY_globalCustomization_background));
                    config.setServiceDisabledFont(serviceDisabledJSON.getString(KEY_globalCustomization_font));
                }

                // BreakTime
                JSONObject breakTimeJSON = jsonObject.optJSONObject(KEY_globalCustomization_break_time);
                if (breakTimeJSON != null) {
                    config.setBreakTimeTextZh(breakTimeJSON.getString(KEY_globalCustomization_textZh));
                    config.setBreakTimeTextEn(breakTimeJSON.getString(KEY_globalCustomization_textEn));
                    config.setBreakTimeSizeZh(breakTimeJSON.getInt(KEY_globalCustomization_sizeZh));
                    config.setBreakTimeSizeEn(breakTimeJSON.getInt(KEY_globalCustomization_sizeEn));
                    config.setBreakTimeBG(breakTimeJSON.getString(KEY_globalCustomization_background));
                    config.setBreakTimeFont(breakTimeJSON.getString(KEY_globalCustomization_font));
                }

                // Ticket
                JSONObject ticketJSON = jsonObject.optJSONObject(KEY_globalCustomization_ticket);
                // The ticket height is an integer and the label pairs are strings. All nine keys
                // are required once "ticket" is present.
                if (ticketJSON != null) {
                    config.setTicketHeight(ticketJSON.getInt(KEY_globalCustomization_ticketHeight));
                    config.setTicketNoZh(ticketJSON.getString(KEY_globalCustomization_ticketNoZh));
                    config.setTicketNoEn(ticketJSON.getString(KEY_globalCustomization_ticketNoEn));
                    config.setNumOfPplZh(ticketJSON.getString(KEY_globalCustomization_numOfPplZh));
                    config.setNumOfPplEn(ticketJSON.getString(KEY_globalCustomization_numOfPplEn));
                    config.setAlertZh(ticketJSON.getString(KEY_globalCustomization_alertZh));
                    config.setAlertEn(ticketJSON.getString(KEY_globalCustomization_alertEn));
                    config.setExpiredZh(ticketJSON.getString(KEY_globalCustomization_expiredZh));
                    config.setExpiredEn(ticketJSON.getString(KEY_globalCustomization_expiredEn));
                }

			} catch (Exception e) {
                config.setException(e);
                config.setMenuItemCalledBG("#00FF00");
				config.setMenuItemCalledFont("#000000");
				config.setButtonsDefaultBG("#990000");
				config.setButtonsDefaultFont("#FFFFFF");
				config.setButtonSelectedBG("#FFFF00");
				config.setButtonSelectedFont("#000000");
				config.setNumOfPplFieldTop("#B00000");
				config.setNumOfPplFieldBottom("#FF0000");
				config.setNumberButtonTop("#BF2F2C");
                config.setNumberButtonBottom("#461111");
				config.setWaitingNumFont("#FFFFFF");
				config.setBackground("#FFFFFF");
				config.setSubBackground("#FFFFFF");
				config.setFont("#000000");
                config.setYourNumberFieldFont("#000000");
                config.setWaitingNumFont("#000000");
                config.setTermsFieldFont("#000000");
                config.setInstructionsFont("#000000");
                config.setBreakTimeFont("#000000");
                config.setServiceDisabledFont("#000000");
                config.setTelInstructionsFont("#000000");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Same routing as the config task: success only when this run stored no exception.
            if (config.getException() == null) {
                listener.onFinish();
            } else {
                listener.onFail(config.getException());
            }
        }
    }

    /**
     * Requests one ticket for param[0] and turns the reply into a QueueResponseDAO. The outcome is
     * reported through the outer responseListener, and after a success a ticket-panel update is
     * sent.
     */
    public class QueueWebServiceTask extends AsyncTask<QueueRequestDAO, Void, QueueResponseDAO> {
        /**
         * Written in doInBackground and read in onPostExecute. It holds the raw "response" text
         * from the reply.
         */
        String success;
        @Override
        protected QueueResponseDAO doInBackground(QueueRequestDAO... param) {
            // A response object is always returned. On failure it carries the wrapped exception
            // and no ticket fields.
            QueueResponseDAO response = new QueueResponseDAO();
            response.setException(null);
            QueueRequestDAO request = param[0];
            try {
                JSONObject jObj = getNextQueueNumber(request);
                success = jObj.getString(KEY_QUEUE_response);
                // matches needs the whole text to equal "success", so "Success" or "success " are
                // not accepted. On such replies the DAO gets no fields and onPostExecute reports a
                // failure.
                if (success.matches("success")) {
                    response.setResponse(success);
                    // The reply layout switches at 3.0.0, while the request endpoint switches at
                    // 3.2.0. For example, version "3.1.0" posts to the legacy URL but reads pax,
                    // group and fullTicketNo from "ticketData".
                    if (new Version(QueueConfig.getInstance().getVersion()).isAtLeast("3.0.0")) {
                        JSONObject ticketData = jObj.getJSONObject("ticketData");
                        response.setPpl(ticketData.getString(KEY_QUEUE_pax));
                        response.setGroup(ticketData.getString(KEY_QUEUE_group));
                        response.setFullTicketNo(ticketData.getString(KEY_QUEUE_fullTicketNo));
                    } else {
                        response.setPpl(jObj.getString(KEY_QUEUE_ppl));
                        response.setGroup(jObj.getString(KEY_QUEUE_group));
                        response.setPrefix(jObj.getString(KEY_QUEUE_prefix));
                        response.setNumberX(jObj.getString(KEY_QUEUE_ticket_number));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Resetting success to null makes onPostExecute take the failure branch even if
                // "response" had already been read before a later field failed.
                success = null;
                response.setException(new Exception(e));
            }
            return response;
        }
        @Override
        protected void onPostExecute(QueueResponseDAO result) {
            if (responseListener != null) {
                // success is written in doInBackground and read here. AsyncTask runs onPostExecute
                // on the main thread after doInBackground ends, so the value is visible. It is
                // null when the request or the parsing of the reply threw.
                if (success != null && success.matches("success")) {
                    responseListener.responseSuccessfully(result);
                    // Sent only after a successful ticket, and only while a listener is
                    // registered, because it sits inside the listener check.
                    new UpdateTicketPanelWebServiceTask().execute();
                } else {
                    // Every failure, whether an exception, a non-success reply or a null body,
                    // reaches the listener with an empty message. The cause is only available
                    // through result's exception, which is not passed here.
                    responseListener.responseFailed("");
                }
            }
        }
    }

}
