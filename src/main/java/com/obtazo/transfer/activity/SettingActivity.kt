/*
 * Shows the settings menu and routes each entry to another screen or to SettingMenuWrapper.
 * onResume recomputes every row that depends on login state or the ad flag, so changes made on
 * other screens appear when this one returns to the front. Entries that lead into another flow
 * also finish this activity, while connect and remove-ads keep it on the back stack.
 * onActivityResult handles a returned content URI and moves on to the WebDav screen.
 */
package com.obtazo.transfer.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import com.alibaba.android.arouter.launcher.ARouter
import com.obtazo.adv.external.ExternalADManager
import com.obtazo.common.BaseApplication
import com.obtazo.common.activity.ToolbarActivity
import com.obtazo.common.utils.DeviceStorageUtil
import com.obtazo.oauth.AccountApplication
import com.obtazo.oauth.activity.LoginActivity
import com.obtazo.transfer.R
import com.obtazo.transfer.databinding.ActivitySettingBinding
import com.obtazo.transfer.viewcontrols.SettingMenuWrapper

class SettingActivity : ToolbarActivity() {
    private lateinit var binding: ActivitySettingBinding
    private val settingMenuWrapper = SettingMenuWrapper()

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        var inflater = LayoutInflater.from(this)
        binding = DataBindingUtil.inflate(inflater, R.layout.activity_setting, null, false)
        setToolbarTitle(getString(R.string.common_settings))
        setContentLayout(binding.root)
    }

    override fun process() {
    }

    override fun initData() {
    }

    override fun onResume() {
        super.onResume()

        val isSignIn = AccountApplication.getInstance().isLogin()
        val accountName = AccountApplication.getInstance().getAccountName()
        // Exactly one of these two rows is visible: sign-in while logged out, account while logged
        // in.
        binding.toggleSignIn.visibility = if (isSignIn) View.GONE else View.VISIBLE
        binding.toggleAccount.visibility = if (isSignIn) View.VISIBLE else View.GONE
        binding.toggleAccount.setTitle(accountName)

        // This is a snapshot taken at resume time. A null flag counts as no ads, so the remove-ads
        // and purchase rows are hidden and the status reads pro.
        val docNeedAD = ExternalADManager.getInstance().getNeedShowAD()
            .getValue() == true
        binding.toggleRemoveAdv.visibility = if (docNeedAD) View.VISIBLE else View.GONE
        // The observer updates only the remove-ads row, and only while the activity is started.
        // The purchase row and the status hint keep the snapshot values until the next onResume.
        ExternalADManager.getInstance().getNeedShowAD()
            .observe(this, Observer<Boolean> { aBoolean ->
                binding.toggleRemoveAdv.visibility =
                    if (aBoolean == true) View.VISIBLE else View.GONE
            })
        binding.txtInAppPurchase.visibility = if (docNeedAD) View.VISIBLE else View.GONE

        val status = if (!docNeedAD) R.string.common_pro else R.string.common_free
        binding.toggleStatus.setHint(status)
    }

    override fun initViewListener() {
        super.initViewListener()
        binding.toggleAccount.setOnClickListener({ v ->
            startActivity(
                Intent(v.context, AccountActivity::class.java)
            )
        })
        // Sign-in finishes settings, so this screen does not stay under the login screen.
        binding.toggleSignIn.setOnClickListener({ v ->
            startActivity(
                Intent(v.context, LoginActivity::class.java)
            )
            finish()
        })
        binding.toggleReceivedList.setOnClickListener { v ->
            settingMenuWrapper.showReceivedList(
                v.context
            )
            finish()
        }
        // These two actions leave settings open, so onResume refreshes the rows when the user
        // comes back, for example after ads have been removed.
        binding.toggleConnectTo.setOnClickListener { v -> settingMenuWrapper.connectToPCMac(v.context) }
        binding.toggleRemoveAdv.setOnClickListener { v -> settingMenuWrapper.doRemoveAdv(v.context) }
        binding.toggleExploreNeroProducts.setOnClickListener { v ->
            settingMenuWrapper.exploreNeroProducts(
                v.context
            )
            finish()
        }
        binding.toggleInfo.setOnClickListener { v ->
            settingMenuWrapper.goInfo(
                v.context
            )
            finish()
        }
        binding.toggleFeedback.setOnClickListener { v ->
            settingMenuWrapper.feedback(
                v.context
            )
            finish()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 100 with RESULT_OK is handled; any other result goes only to the base
        // class call above.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            val uri = data!!.data
            if (uri != null) {
                // A persistable read and write grant keeps access to the URI after the app process
                // restarts, not just for this result.
                val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                contentResolver.takePersistableUriPermission(uri, takeFlags)
                // The same URI is stored in DeviceStorageUtil and on the BaseApplication instance
                // before the WebDav screen opens and settings closes.
                DeviceStorageUtil.setSDCardPermissionUri(uri)
                BaseApplication.getInstance().setSDCardPermissionUri(uri)
                ARouter.getInstance().build("/webdav/WebDavActivity").setTag(this).navigation(this)
                finish()
            }
        }
    }
}
