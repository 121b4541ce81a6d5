/*
 * Shows the signed-in account's name, email and plan status, and offers sign-out and account
 * deletion. initView fills the rows from the AccountApplication singleton and wires the two action
 * rows. onResume closes the screen once no user is logged in, which is how it leaves after either
 * action takes effect.
 */
package com.obtazo.transfer.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.databinding.DataBindingUtil
import com.obtazo.adv.external.ExternalADManager
import com.obtazo.common.activity.ToolbarActivity
import com.obtazo.common.viewcontrols.OnFilteredClickListener
import com.obtazo.oauth.AccountApplication
import com.obtazo.oauth.NeroOAuth
import com.obtazo.transfer.R
import com.obtazo.transfer.databinding.ActivityAccountBinding

class AccountActivity : ToolbarActivity() {
    private lateinit var binding: ActivityAccountBinding

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        var inflater = LayoutInflater.from(this)
        // Inflated without a parent; setContentLayout a few lines below attaches the root to the
        // screen.
        binding = DataBindingUtil.inflate(inflater, R.layout.activity_account, null, false)
        setToolbarTitle(getString(R.string.common_account))
        setContentLayout(binding.root)

        binding.toggleAccount.setTitle(AccountApplication.getInstance().getAccountName())

        binding.toggleEmail.setTitle(R.string.common_email)
        binding.toggleEmail.setHint(AccountApplication.getInstance().getEmail())

        binding.toggleSignOut.setOnClickListener(object : OnFilteredClickListener() {
            override fun onFilteredClick(v: View) {
                NeroOAuth.getInstance().logoutWeb(v.context)
            }
        })

        binding.toggleDeleteAccount.setOnClickListener(object : OnFilteredClickListener() {
            override fun onFilteredClick(v: View) {
                startActivity(Intent(v.context, DeleteAccountActivity::class.java))
            }
        })

        // Pro is shown unless the ad flag is exactly true, so an unset (null) value also counts as
        // pro: false or null gives common_pro, and only true gives common_free.
        val status = if (ExternalADManager.getInstance().getNeedShowAD()
                .getValue() != true
        ) R.string.common_pro else R.string.common_free
        binding.toggleStatus.setHint(status)
    }

    override fun initData() {
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so coming back after sign-out, or from DeleteAccountActivity
        // after a completed deletion, closes this screen too.
        if (!AccountApplication.getInstance().isLogin()) {
            finish()
        }
    }
}
