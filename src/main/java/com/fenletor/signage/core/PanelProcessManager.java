/*
 * A single shared instance that reboots the device or restarts the panel activity. newInstance
 * creates it once and rebinds it to the given activity on every call; getInstance returns null
 * until newInstance has run. rebootDevice shows a progress dialog, reports the action through
 * SubmitLogManager and tries the reboot on a background thread. If the reboot fails, it restarts
 * the activity instead.
 */
package com.fenletor.signage.core;

import android.app.ProgressDialog;

import com.fenletor.data.RebootType;
import com.fenletor.signage.PanelActivity;
import com.fenletor.signage.R;
import com.fenletor.utils.Utils;

public class PanelProcessManager
{

    /**
     * volatile so the double-checked locking in newInstance publishes a fully built instance.
     */
    private static volatile PanelProcessManager instance;
    private PanelActivity                       mActivity;
    private ProgressDialog                      mDialog;

    public static PanelProcessManager newInstance(PanelActivity activity)
    {
        if (instance == null)
        {
            synchronized (PanelProcessManager.class)
            {
                if (instance == null)
                {
                    instance = new PanelProcessManager();
                }
            }
        }

        instance.mActivity = activity;

        return instance;
    }

    public static PanelProcessManager getInstance()
    {
        return instance;
    }

    private PanelProcessManager()
    {
    }

    public void rebootDevice(RebootType rebootType)
    {
        showProgressDialog();
        SubmitLogManager.getInstance().init().setAction(rebootType.getAction()).start();

        // Utils.rebootDevice runs off the UI thread. Only when it returns false are the dialog
        // dismissed and the activity restarted, with exceptions ignored. The dialog was queued on
        // the UI thread earlier, so it exists before this dismiss runs.
        new Thread(() -> {
            if (!Utils.rebootDevice())
            {
                mActivity.runOnUiThread(() -> {
                    try
                    {
                        mDialog.dismiss();
                        mActivity.restartActivity();
                    }
                    catch (Exception ignore) {}
                });
            }
        }).start();
    }

    public void restartApp()
    {
        mActivity.runOnUiThread(() -> {
            try
            {
                mActivity.restartActivity();
            }
            catch (Exception ignore) {}
        });
    }

    private void showProgressDialog()
    {
        mActivity.runOnUiThread(() -> {
            mDialog = new ProgressDialog(mActivity);
            mDialog.setCancelable(false);
            mDialog.setTitle(R.string.dialog_title);
            mDialog.setMessage("Rebooting...");
            mDialog.show();
        });
    }
}
