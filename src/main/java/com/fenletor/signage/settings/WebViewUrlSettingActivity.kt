/*
 * Settings screen that loads the webview URL entries from the "GoSignage" shared preferences. It
 * hosts WebViewUrlSettingFragment with that list and the useLocalSettings flag. When the flag is
 * true, the list is left empty and only the flag tells the fragment what to show. Both the back
 * key and the action bar Up button finish this screen and reopen PreferencesActivity.
 */
package com.fenletor.signage.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.orhanobut.logger.Logger
import com.fenletor.model.MoshiAdapters
import com.fenletor.model.WebviewUrlInfo
import com.fenletor.setting.WebViewUrlSettingFragment
import com.fenletor.signage.PreferencesActivity
import com.fenletor.signage.R

class WebViewUrlSettingActivity : FragmentActivity() {

    var isLocalSettingsEnable: Boolean = false

    val PREF_NAME = "GoSignage"

    var webUrlList: ArrayList<WebviewUrlInfo> = ArrayList<WebviewUrlInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.actionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.viewgroup_webview_url_setting)

        try {
            val sharedPrefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            this.isLocalSettingsEnable = sharedPrefs.getBoolean("useLocalSettings", false)
            if (!this.isLocalSettingsEnable) {
                // Stored JSON takes priority. When the key is missing, the default list comes from
                // the pref_url_setting_def string resource.
                val DEFAULT_URL1 = sharedPrefs.getString("localWebviewUrls", null) ?: getString(R.string.pref_url_setting_def)
                // A null parse result returns from onCreate at once and skips
                // navigateToUrlSetting, so the layout shows with no fragment.
                val preferenceUrls: Array<WebviewUrlInfo> = MoshiAdapters.PreferenceUrls.fromJson(DEFAULT_URL1) ?: return
                this.webUrlList.addAll(preferenceUrls)
            }
        } catch (e: Exception){
            Logger.d("WebViewUrlSettingActivity Exception : $e")
        }

        this.navigateToUrlSetting(this.webUrlList, this.isLocalSettingsEnable)
    }


    override fun onResume() {
        super.onResume()
    }

    /**
     * Back is handled when the key is released. FLAG_ACTIVITY_CLEAR_TOP removes any activities
     * above an existing PreferencesActivity instead of stacking a new copy.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent(this@WebViewUrlSettingActivity, PreferencesActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this@WebViewUrlSettingActivity.finish()
            this@WebViewUrlSettingActivity.startActivity(intent)

            return false
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val intent = Intent(this@WebViewUrlSettingActivity, PreferencesActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                this@WebViewUrlSettingActivity.finish()
                this@WebViewUrlSettingActivity.startActivity(intent)

                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun navigateToUrlSetting(urllist: ArrayList<WebviewUrlInfo>, isLocalSettingsEnable: Boolean) {
        // The !! turns a null from newInstance into a NullPointerException during onCreate.
        val newFragment: Fragment = WebViewUrlSettingFragment.newInstance(urllist, isLocalSettingsEnable)!!

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val tagFragmentName: String? = null
        // replace removes any fragment already in the container, and the null tag means the new
        // one cannot be found later by tag.
        transaction.replace(R.id.frameContent_webview_url_setting_activity, newFragment, tagFragmentName)
        transaction.commit()
    }

}
