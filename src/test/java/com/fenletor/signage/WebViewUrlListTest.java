/*
 * Drives the web-view URL list screen through Robolectric and checks the JSON array it stores in
 * the default shared preferences. open seeds one URL with local settings on and starts the
 * activity. Each step then clicks a control, fills the dialog through dialog, and waits with
 * waitRows or TestCms.waitFor until the list shows the change. The second test recreates the
 * activity while an edit dialog is open.
 */
package com.fenletor.signage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenletor.signage.settings.WebViewUrlSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The web-view URL list screen: add, edit, delete and reorder, saved where the WEBPAGE layout reads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebViewUrlListTest {
    private WebViewUrlSettingActivity activity;
    private RecyclerView list;
    /** the stored URL list and its key, as the WEBPAGE layout reads them */
    private SharedPreferences local;
    private String key;

    /**
     * RecyclerView creates child views only during layout, so each poll measures and lays the list
     * out at 960 by 540 before counting rows.
     */
    private void waitRows(int n) {
        TestCms.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 960, 540);
            return list.getChildCount() == n;
        });
    }

    /**
     * Visible text of the row at adapter position i; the row must already be laid out.
     */
    private String row(int i) {
        return TestCms.text(list.findViewHolderForAdapterPosition(i).itemView);
    }

    /**
     * Idles first so the fragment transaction showing the dialog has run, then finds the dialog by
     * tag, optionally types url, clicks button and idles again so the click's work runs. A null
     * url keeps the dialog's current text.
     */
    private void dialog(String url, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WebviewUrlSettingDialog");
        View view = dialog.requireView();
        if (url != null) ((EditText) view.findViewById(com.fenletor.common.R.id.editText_webview_url_setting_dialog)).setText(url);
        view.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Local settings on, one stored URL; opens the list screen with its row shown. */
    private ActivityController<WebViewUrlSettingActivity> open() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so these values exist before the activity is built.
        app.getSharedPreferences("GoSignage", Context.MODE_PRIVATE).edit().putBoolean("useLocalSettings", true).commit();
        local = PreferenceManager.getDefaultSharedPreferences(app);
        key = app.getString(R.string.pref_url_setting_key);
        // Seeds one entry in the stored format: an array of objects, each with a url field.
        local.edit().putString(key, "[{\"url\":\"http://one.example\"}]").commit();
        ActivityController<WebViewUrlSettingActivity> controller = Robolectric.buildActivity(WebViewUrlSettingActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(com.fenletor.common.R.id.recyclerview_webview_url_list);
        waitRows(1);
        return controller;
    }

    @Test
    public void addEditDeleteAndReorderAreSavedAsJson() {
        ActivityController<WebViewUrlSettingActivity> controller = open();

        activity.findViewById(com.fenletor.common.R.id.button_setting_webview_url_add).performClick();
        dialog("two.example", com.fenletor.common.R.id.button_webview_url_setting_dialog_add);
        activity.findViewById(com.fenletor.common.R.id.button_setting_webview_url_add).performClick();
        dialog("https://three.example", com.fenletor.common.R.id.button_webview_url_setting_dialog_add);
        waitRows(3);
        assertEquals("[{\"url\":\"http://one.example\"},{\"url\":\"http://two.example\"},{\"url\":\"https://three.example\"}]",
                local.getString(key, null));

        list.findViewHolderForAdapterPosition(0).itemView.performClick(); // edit the first
        dialog("one.example/x", com.fenletor.common.R.id.button_webview_url_setting_dialog_add);
        TestCms.waitFor(() -> row(0).contains("http://one.example/x"));
        list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(com.fenletor.common.R.id.button_webview_url_item_delete).performClick();
        waitRows(2);
        TestCms.waitFor(() -> row(1).contains("https://three.example"));
        // Moving row 0 down swaps it with row 1, so three.example becomes first.
        list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(com.fenletor.common.R.id.button_webview_url_item_seq_down).performClick();
        TestCms.waitFor(() -> row(0).contains("https://three.example"));

        // The final array is read after the screen is destroyed, so it checks what storage holds
        // once the screen is closed.
        controller.pause().stop().destroy();
        assertEquals("[{\"url\":\"https://three.example\"},{\"url\":\"http://one.example/x\"}]", local.getString(key, null));
    }

    @Test
    public void anEditDialogOpenWhileTheScreenIsRecreatedStillSaves() {
        ActivityController<WebViewUrlSettingActivity> controller = open();
        // Opens the edit dialog for row 0 and lets it show before the recreate.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate builds a new activity and the old views go with the old one, so the list is
        // looked up again; the restored dialog is then found through the new activity's fragment
        // manager.
        activity = controller.recreate().get();
        list = activity.findViewById(com.fenletor.common.R.id.recyclerview_webview_url_list);
        waitRows(1);
        dialog("one.example/x", com.fenletor.common.R.id.button_webview_url_setting_dialog_add);

        // The edit made in the dialog that outlived the first activity still replaces the single
        // stored entry.
        assertEquals("[{\"url\":\"http://one.example/x\"}]", local.getString(key, null));
    }
}
