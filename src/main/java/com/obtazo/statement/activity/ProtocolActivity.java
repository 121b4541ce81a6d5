/*
 * Gates app start on the user's consent. On creation it colours the window and reads a stored
 * agreed flag from SharedInfoService. If the flag is set it opens the main screen at once;
 * otherwise it shows AgreementDialog and waits for one of its two callbacks. Agreeing stores true,
 * runs two routed initialisers and then opens the main screen, while cancelling stores false and
 * closes this activity.
 */
package com.obtazo.statement.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.res.ResourcesCompat;

import com.alibaba.android.arouter.launcher.ARouter;
import com.obtazo.common.router.provider.UserAgreeProvider;
import com.obtazo.statement.R;
import com.obtazo.statement.SharedInfoService;
import com.obtazo.statement.protocol.AgreementDialog;
import com.obtazo.statement.protocol.ICloseDlgListener;

public class ProtocolActivity extends Activity implements ICloseDlgListener {
    SharedInfoService shareInfoService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.color.statement_colorPrimary, null);
        getWindow().setBackgroundDrawable(drawable);
        initProtocol();
    }

    private void initProtocol() {
        shareInfoService = SharedInfoService.getInstance(this);
        boolean isAgree = shareInfoService.getIsAgree();
        if (!isAgree) {
            AgreementDialog.startDialog(this, new AgreementDialog.AgreementDialogClickListener() {
                @Override
                public void onDialogCancelClick() {
                    shareInfoService.setIsAgree(false);
                    finish();
                }

                @Override
                public void onDialogAgreeClick() {
                    // The flag is stored before either initialiser runs and before the main screen
                    // opens.
                    shareInfoService.setIsAgree(true);
                    // Both providers are found by route path through ARouter and cast to
                    // UserAgreeProvider. Their init() calls run in this order on the click, before
                    // navigation.
                    UserAgreeProvider userAgreeProvider = (UserAgreeProvider) ARouter.getInstance()
                            .build("/app/UserAgreeInitService/")
                            .navigation();
                    UserAgreeProvider adProvider=(UserAgreeProvider) ARouter.getInstance()
                            .build("/neroadv/NeroAdvInitializer/")
                            .navigation();
                    userAgreeProvider.init();
                    adProvider.init();
                    goToMainActivity();
                }

            });
        } else {
            goToMainActivity();
        }
    }

    private void goToMainActivity() {
        // greenChannel() makes ARouter skip its interceptors for this navigation. Finishing right
        // after removes this gate from the back stack, so pressing back does not return here.
        ARouter.getInstance()
                .build("/app/MainActivity")
                .greenChannel()
                .navigation();
        finish();
    }

    /*关闭当前的page*/
    @Override
    public void onCloseDlg() {
        finish();
    }
}
