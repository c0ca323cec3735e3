/*
 * Drives device registration through one shared manager. getParentsList fetches the district, shop
 * and panel lists from the server, and openRegistrationUI then builds a dialog on the UI thread.
 * In that dialog, three chained spinners narrow shops by district and panels by shop. The submit
 * button sends the chosen ids, any new names and the credentials to the register call. The
 * resulting status is cached in the "GoSignage" preferences, as checkRegistrationStatusSync also
 * does from locally held device info. The held context must be an Activity for the dialog methods,
 * which cast it.
 */
package com.fenletor.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenletor.common.Debug;
import com.fenletor.registration.adapter.SignagePanelAdapter;
import com.fenletor.registration.data.SignageDistrict;
import com.fenletor.registration.data.SignagePanel;
import com.fenletor.registration.data.SignageShop;
import com.fenletor.registration.data.Status;
import com.fenletor.signage.R;
import com.fenletor.signage.api.CallAPI;
import com.fenletor.signage.core.ConfigManager;
import com.fenletor.utils.CommonUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import kotlin.Unit;

public class RegistrationManager {

    private static final String TAG = RegistrationManager.class.getSimpleName();
    /**
     * Volatile so the double-checked creation in getInstance hands a fully built object to other
     * threads.
     */
    private static volatile RegistrationManager instance = null;
    /**
     * Replaced on every getInstance call, including the first, so the dialog code uses whichever
     * context was passed last.
     */
    Context context;
    private List<SignageDistrict> districtList = new ArrayList<>();
    private List<SignageShop> shopList = new ArrayList<>();
    /**
     * Shops of the selected district in spinner order without the leading hint row, so spinner
     * position p maps to index p - 1.
     */
    private List<SignageShop> filterShopList = new ArrayList<>();
    private List<SignagePanel> panelList = new ArrayList<>();
    /**
     * Unlike filterShopList, this also holds the hint and add-new placeholders, so spinner
     * position p maps straight to index p.
     */
    private List<SignagePanel> filterPanelList = new ArrayList<>();
    /**
     * Selection sentinels shared by the spinner listeners and submit: "0" means nothing chosen,
     * "-1" means add a new entry, and anything else is a server id.
     */
    String districtId = "";
    String shopId = "";
    String panelId = "";

    public static RegistrationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RegistrationManager.class) {
                if (instance == null) {
                    instance = new RegistrationManager();
                }
            }
        }

        instance.context = context;
        return instance;
    }

    /**
     * Maps the status code already held in ConfigManager's device info to a Status, caches its
     * string form under "registrationStatus" and returns it. Socket timeouts and other
     * IOExceptions are swallowed and give null, while any other exception is rethrown to the
     * caller.
     */
    public Status checkRegistrationStatusSync() throws Exception {
        try {
            Status registrationStatus = Status.fromInt(ConfigManager.getInstance().getDeviceInfo().getStatus());
            this.context.getSharedPreferences("GoSignage", Context.MODE_PRIVATE).edit().putString("registrationStatus", registrationStatus.toString()).apply();
            return registrationStatus;

        } catch (Exception e) {
            if (e instanceof SocketTimeoutException) {
            } else if (e instanceof IOException) {
            } else
                throw e;
        }


        return null;
    }

    /**
     * Loads the lists first and only then builds the dialog. The build is posted to the UI thread
     * because the list callback may arrive on another thread, and the runnable argument is
     * ignored.
     */
    public void openRegistrationUI(ResponseListener handler) {

        // pull list data online

        getParentsList(runnable -> {
            ((Activity) context).runOnUiThread(() -> {
                buildRegistrationUI(handler);
            });
        });

    }

    /**
     * Shows the dialog at once, then wires the views. It reads districtList, shopList and
     * panelList as they are at call time, so they should be loaded first, as openRegistrationUI
     * does.
     */
    public void buildRegistrationUI(ResponseListener handler) {

        //setup layout
        AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
        alert.setTitle(R.string.sys_reg_dialog_title);

        LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.sys_registration, null);

        alert.setView(content);

        AlertDialog dialog = alert.create();
        dialog.show();

        EditText ed_username = content.findViewById(R.id.sys_reg_username);
        EditText ed_password = content.findViewById(R.id.sys_reg_password);

        Spinner sp_district = content.findViewById(R.id.sys_reg_district);
        Spinner sp_shop = content.findViewById(R.id.sys_reg_shop);
        Spinner sp_panel = content.findViewById(R.id.sys_reg_panel);

        EditText ed_newDistrictName = content.findViewById(R.id.sys_reg_district_name);
        EditText ed_newShopName = content.findViewById(R.id.sys_reg_shop_name);
        EditText ed_newShopCode = content.findViewById(R.id.sys_reg_shop_code);
        EditText ed_newPanelName = content.findViewById(R.id.sys_reg_panel_nane);
        EditText ed_newPanelCode = content.findViewById(R.id.sys_reg_panel_code);
        EditText ed_newPanelNumber = content.findViewById(R.id.sys_reg_panel_number);

        Button btn_submit = content.findViewById(R.id.sys_reg_submit);
        TextView tv_msg = content.findViewById(R.id.sys_reg_msg);


        //setup list data
        List<String> tempDistrictList = new ArrayList<>();
        // Display order is hint, each district name, then add-new, and the listener below relies
        // on that layout. With districts A and B the rows are [hint, A, B, add-new].
        tempDistrictList.add(this.context.getString(R.string.sys_reg_hints_district));
        for (SignageDistrict district : districtList) {
            Log.d(TAG, district.getName());
            tempDistrictList.add(district.getName());
        }
        tempDistrictList.add(this.context.getString(R.string.sys_reg_add_new));


        //setup adapter
        ArrayAdapter adapter = new ArrayAdapter(this.context, android.R.layout.simple_spinner_item, tempDistrictList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_district.setAdapter(adapter);
        sp_district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                // Reset first so that picking the hint row leaves districtId at "0".
                districtId = "0";
                // The last row is add-new: for [hint, A, B, add-new] the count is 4, so position 3
                // selects it, while position 2 picks districtList.get(1), which is B.
                if (adapterView.getAdapter().getCount() == position + 1) {
                    //add new
                    ed_newDistrictName.setVisibility(View.VISIBLE);
                    districtId = "-1";
                } else {
                    if (position != 0) {
                        SignageDistrict dis = districtList.get(position - 1);

                        Log.d(TAG, "selected " + dis.getName());
                        districtId = dis.getId();
                    }
                    ed_newDistrictName.setVisibility(View.GONE);
                }

                Log.d(TAG, "selected districtId " + districtId);

                //add shop
                List<String> list = new ArrayList<>();
                list.add(context.getString(R.string.sys_reg_hints_shop));
                // Rebuilt on every district change so its order matches the new shop spinner rows
                // after the hint.
                filterShopList.clear();

                for (SignageShop item : shopList) {
                    // Plain string equality applies to the sentinels too, so choosing the hint or
                    // add-new district lists only shops whose district id is literally "0" or
                    // "-1".
                    if (districtId.equals(item.getDistrictId())) {
                        Log.d(TAG, "add " + item.getName());
                        list.add(item.getName());
                        filterShopList.add(item);
                    }
                }
                list.add(context.getString(R.string.sys_reg_add_new));
                ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp_shop.setAdapter(adapter);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        sp_shop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                // Same row layout as the district spinner (hint, filtered shops, add-new), with
                // any row p above 0 mapping to filterShopList.get(p - 1).
                shopId = "0";
                if (adapterView.getAdapter().getCount() == position + 1) {
                    //add new
                    ed_newShopName.setVisibility(View.VISIBLE);
                    ed_newShopCode.setVisibility(View.VISIBLE);
                    shopId = "-1";

                } else {
                    if (position != 0) {
                        SignageShop shop = filterShopList.get(position - 1);
                        Log.d(TAG, "selected " + shop.getName());
                        shopId = shop.getId();
                    }
                    ed_newShopName.setVisibility(View.GONE);
                    ed_newShopCode.setVisibility(View.GONE);
                }

                Log.d(TAG, "selected shopId " + shopId);

                //ADD Panel
                List<String> list = new ArrayList<>();
                list.add(context.getString(R.string.sys_reg_hints_panel));
                filterPanelList.clear();

                // A placeholder panel takes index 0 so filterPanelList lines up row for row with
                // the spinner, which SignagePanelAdapter builds from this list.
                filterPanelList.add(new SignagePanel("0", context.getString(R.string.sys_reg_hints_panel), "0"));
                for (SignagePanel item : panelList) {
                    if (shopId.equals(item.getShopId())) {
                        list.add(item.getName());
                        filterPanelList.add(item);
                    }
                }
                list.add(context.getString(R.string.sys_reg_add_new));
                // Matching placeholder for the add-new row, keeping the list size equal to the row
                // count the listener checks.
                filterPanelList.add(new SignagePanel("0", context.getString(R.string.sys_reg_add_new), "0"));

                SignagePanelAdapter adapter = new SignagePanelAdapter(context, android.R.layout.simple_spinner_item, filterPanelList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp_panel.setAdapter(adapter);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sp_panel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                panelId = "0";
                // For a shop with panels P1 and P2 the rows are [hint, P1, P2, add-new]. Position
                // 3 is add-new, and position 2 reads filterPanelList.get(2), which is P2, with no
                // offset.
                if (adapterView.getAdapter().getCount() == position + 1) {
                    //add new
                    ed_newPanelName.setVisibility(View.VISIBLE);
                    ed_newPanelCode.setVisibility(View.VISIBLE);
                    ed_newPanelNumber.setVisibility(View.VISIBLE);
                    panelId = "-1";
                } else {
                    if (position != 0) {
                        SignagePanel panel = filterPanelList.get(position);
                        Log.d(TAG, "selected " + panel.getName());
                        panelId = panel.getId();
                    }
                    ed_newPanelName.setVisibility(View.GONE);
                    ed_newPanelCode.setVisibility(View.GONE);
                    ed_newPanelNumber.setVisibility(View.GONE);
                }

                Log.d(TAG, "selected panelId " + panelId);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hide any earlier error so only this attempt's message shows.
                tv_msg.setVisibility(View.GONE);

                //check value
                if (districtId.equals("0") || (districtId.equals("-1") && ed_newDistrictName.getText().toString().isEmpty())) {
                    tv_msg.setVisibility(View.VISIBLE);
                    tv_msg.setText(R.string.sys_reg_hints_district);
                    return;
                }
                // A new shop is turned away only when both name and code are empty, so one of them
                // is enough to pass.
                if (shopId.equals("0") || (shopId.equals("-1")
                        && ed_newShopName.getText().toString().isEmpty()
                        && ed_newShopCode.getText().toString().isEmpty())) {
                    tv_msg.setVisibility(View.VISIBLE);
                    tv_msg.setText(R.string.sys_reg_hints_shop);
                    return;
                }
                // Likewise, a new panel passes when any one of name, code or number has text.
                if (panelId.equals("0") || (panelId.equals("-1")
                        && ed_newPanelName.getText().toString().isEmpty()
                        && ed_newPanelCode.getText().toString().isEmpty()
                        && ed_newPanelNumber.getText().toString().isEmpty())) {
                    tv_msg.setVisibility(View.VISIBLE);
                    tv_msg.setText(R.string.sys_reg_hints_panel);
                    return;
                }

                // While both credential fields are hidden, a valid click only reveals them, and a
                // later click checks and sends them.
                if (ed_username.getVisibility() == View.GONE && ed_password.getVisibility() == View.GONE) {
                    ed_username.setVisibility(View.VISIBLE);
                    ed_password.setVisibility(View.VISIBLE);
                } else {

                    if (ed_username.getText().toString().isEmpty() || ed_password.getText().toString().isEmpty()) {
                        tv_msg.setVisibility(View.VISIBLE);
                        tv_msg.setText(R.string.sys_reg_error_emptyUsernamePassword);
                        return;
                    }

                    // Every key is sent. The new-name fields go as entered even when an existing
                    // id was chosen and they are hidden, so they may be empty.
                    Map<String, String> payload = new HashMap<>(3);
                    payload.put("username", ed_username.getText().toString());
                    payload.put("password", ed_password.getText().toString());

                    payload.put("districtID", districtId);
                    payload.put("districtName", ed_newDistrictName.getText().toString());
                    payload.put("shopID", shopId);
                    payload.put("shopName", ed_newShopName.getText().toString());
                    payload.put("shopCode", ed_newShopCode.getText().toString());
                    payload.put("panelID", panelId);
                    payload.put("panelName", ed_newPanelName.getText().toString());
                    payload.put("panelCode", ed_newPanelCode.getText().toString());
                    payload.put("panelNumber", ed_newPanelNumber.getText().toString());

                    // The callback returns Unit because it is a Kotlin function type. A throwable
                    // means the request itself failed, and its message is shown on the UI thread.
                    CallAPI.INSTANCE.registerDevice(payload, (throwable, response) -> {

                        if (throwable != null) {

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_msg.setVisibility(View.VISIBLE);
                                    tv_msg.setText(throwable.getMessage());
                                }
                            });
                        } else {

                            try {
                                // A response without an action is reported as action-not-found.
                                // With an action, a "Fail" result shows the server message and
                                // keeps the dialog open for another try.
                                if (response.getHasAction()) {

                                    if (response.getResult().equals("Fail")) {

                                        String message = response.getMsg();
                                        tv_msg.setVisibility(View.VISIBLE);
                                        tv_msg.setText(message);
                                    } else {

                                        // On success the handler is told first, then the success
                                        // dialog opens, the status is cached as in
                                        // checkRegistrationStatusSync, and the form closes.
                                        Status status = Status.fromInt(response.getStatus());

                                        if (handler != null) {
                                            handler.OnFinish(status);
                                        }

                                        CommonUtils.openDialog((Activity) context,
                                                com.fenletor.common.R.string.dialog_title,
                                                R.string.sys_reg_success,
                                                true,
                                                null);

                                        context.getSharedPreferences("GoSignage", Context.MODE_PRIVATE).edit().putString("registrationStatus", status.toString()).apply();
                                        dialog.dismiss();
                                    }
                                } else {
                                    tv_msg.setVisibility(View.VISIBLE);
                                    tv_msg.setText(R.string.sys_error_actionNotFound);
                                }

                            } catch (Exception e) {

                                // Any exception while reading the response, for example a null
                                // result, is shown as text instead of escaping the callback.
                                tv_msg.setVisibility(View.VISIBLE);
                                tv_msg.setText(e.getMessage());
                            }
                        }

                        return Unit.INSTANCE;
                    });

                }

            }
        });

    }

    /**
     * Fetches districts, shops and panels in one call. On error the previous lists are kept, and
     * in both cases the executor is then called once, with a null runnable, as a completion
     * signal.
     */
    private void getParentsList(Executor executor) {

        CallAPI.INSTANCE.getParentsList((throwable, response) -> {
            if (throwable == null) {

                Debug.write(TAG, "Get Parents List response : " + response);

                this.districtList = response.getDistricts();
                this.shopList = response.getShops();
                this.panelList = response.getPanels();
            }

            if (executor != null) {
                executor.execute(null);
            }

            return Unit.INSTANCE;
        });
    }

    /**
     * Callback for the registration outcome, where OnFinish receives the server status after a
     * successful submit.
     */
    public interface ResponseListener {
        void OnFinish(Status status);

        void OnError(Throwable throwable);
    }

}
