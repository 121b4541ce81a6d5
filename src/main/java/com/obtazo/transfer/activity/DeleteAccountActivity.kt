/*
 * Lets a signed-in user delete their account after a yes/no confirmation. Tapping the delete text
 * builds an AlertDialog, and only its positive button shows the wait overlay and sends the delete
 * request with the stored access token and user id. A confirmed success logs the user out locally
 * and closes the screen. Any failure hides the overlay and shows a toast, leaving the screen open
 * for another try.
 */
package com.obtazo.transfer.activity

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.databinding.DataBindingUtil
import com.obtazo.common.activity.ToolbarActivity
import com.obtazo.common.viewcontrols.OnFilteredClickListener
import com.obtazo.oauth.AccountApplication
import com.obtazo.oauth.OAuthManager
import com.obtazo.oauth.services.model.ResponseInfo
import com.obtazo.adv.utils.ToastUtil
import com.obtazo.transfer.R
import com.obtazo.transfer.databinding.ActivityDeleteAccountBinding
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteAccountActivity : ToolbarActivity() {
    lateinit var binding: ActivityDeleteAccountBinding

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        var inflater = LayoutInflater.from(this)
        binding = DataBindingUtil.inflate(inflater, R.layout.activity_delete_account, null, false)
        setToolbarTitle(getString(R.string.common_deleteAccount))
        setContentLayout(binding.root)

        binding.txtDelete.setOnClickListener(object : OnFilteredClickListener() {
            override fun onFilteredClick(v: View) {
                val builder = AlertDialog.Builder(v.context)
                builder.setMessage(R.string.common_delete_confirm)
                builder.setPositiveButton(R.string.common_yes, { dialog, which ->
                    binding.waitView.visibility = View.VISIBLE
                    OAuthManager.getInstance()
                        .deleteAccount(AccountApplication.getInstance().getAccessToken(), AccountApplication.getInstance().getUserId(), object : Callback<ResponseInfo<Any?>?> {
                            override fun onResponse(
                                call: Call<ResponseInfo<Any?>?>,
                                response: Response<ResponseInfo<Any?>?>
                            ) {
                                val responseInfo = response.body()
                                // Retrofit returns a null body for non-2xx responses, so a null
                                // here covers both an empty reply and an HTTP error. Only code 0
                                // counts as success, so a 200 reply carrying code 1 still takes
                                // the failure branch.
                                if (responseInfo != null && responseInfo.code == 0) {
                                    // Local logout comes before finish, so AccountActivity, which
                                    // started this screen, sees isLogin false in its onResume and
                                    // closes as well.
                                    AccountApplication.getInstance().setLogout()
                                    finish()
                                } else {
                                    binding.waitView.visibility = View.GONE
                                    ToastUtil.getInstance().showLongToast(R.string.common_delete_fail)
                                }
                            }

                            // Network and conversion errors land here and get the same toast as a
                            // request the server rejected.
                            override fun onFailure(call: Call<ResponseInfo<Any?>?>, t: Throwable) {
                                binding.waitView.visibility = View.GONE
                                ToastUtil.getInstance().showLongToast(R.string.common_delete_fail)
                            }
                        })
                })
                // A null listener means No just dismisses the dialog without sending anything.
                builder.setNegativeButton(R.string.common_no, null)
                val dialog: AlertDialog = builder.create()
                dialog.show()
            }
        })
    }

    override fun initData() {
    }
}
