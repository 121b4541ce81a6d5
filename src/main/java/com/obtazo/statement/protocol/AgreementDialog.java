/*
 * Builds and shows a consent dialog over the given context, with the agreement text, a cancel view
 * and an agree button wired to an AgreementDialogClickListener. The privacy and terms phrases
 * inside the text become coloured clickable links that open fixed web pages through ACTION_VIEW.
 * The caller decides what each button means, and only the agree button dismisses the dialog
 * itself.
 */
package com.obtazo.statement.protocol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.obtazo.statement.R;

public class AgreementDialog {
    private static final String privacyUrl = "https://login.vendor.example/api/website/feedback?client_id=YOUR_CLIENT_ID&type=privacy";
    private static final String eulaUrl = "https://login.vendor.example/api/website/feedback?client_id=YOUR_CLIENT_ID&type=eula";

    public static void startDialog(final Context context, final AgreementDialogClickListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.statement_dialog).create();
        // The dialog is shown before its window is configured because AlertDialog installs its own
        // layout when first shown, which would replace a content view set earlier.
        dialog.show();
        /*The user can not dismiss the dialog by clicking outside of it*/
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            //layout
            window.setContentView(R.layout.statement_dialog_intimate);
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Assignment replaces the window's whole flag set with just the dim-behind flag, which
            // dimAmount below then tunes.
            attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            /*Modify the dim of the dialog box translucent degree*/
            attributes.dimAmount = 0.35f;
            window.setAttributes(attributes);
            //set value
            TextView textView = window.findViewById(R.id.tv_1);
            TextView tv_cancel = window.findViewById(R.id.tv_cancel);
            Button bt_agree = window.findViewById(R.id.bt_agree);
            // Cancel does not dismiss the dialog; closing it is left to the listener, for example
            // by finishing the hosting activity.
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDialogCancelClick();
                }
            });
            bt_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Agree cancels the dialog first, so it is gone before the listener starts its
                    // own work.
                    dialog.cancel();
                    listener.onDialogAgreeClick();
                }
            });

            // The text must be set before the links are applied, since LinkBuilder searches the
            // view's current text for each link phrase.
            textView.setText(R.string.statement_agreement_str);
            setPolicyLink(textView, context);
            // Without a link movement method the clickable spans would be drawn but would not
            // respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Each Link matches the text of a string resource inside the view's text and gives that phrase
     * teal, unbolded, non-underlined styling and its own tap handler.
     */
    private static void setPolicyLink(TextView tv, final Context context) {
        Link mTerm = (new Link(context.getString(R.string.statement_term_replace)))
                .setTextColor(Color.parseColor("#00CCCC")).setHighlightAlpha(0.4F)
                .setUnderlined(false).setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String s) {
                        onEULAClicked(context);
                    }
                });

        Link mPrivacy = (new Link(context.getString(R.string.statement_privacy_replace)))
                .setTextColor(Color.parseColor("#00CCCC")).setHighlightAlpha(0.4F)
                .setUnderlined(false).setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String s) {
                        onPrivateStatementClicked(context);
                    }
                });

        LinkBuilder.on(tv).addLink(mPrivacy).addLink(mTerm).build();
    }


    /**
     * Opens the terms page by handing its URL to whichever app handles ACTION_VIEW for it;
     * onPrivateStatementClicked does the same for the privacy page.
     */
    private static void onEULAClicked(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(eulaUrl);
        intent.setData(content_url);
        context.startActivity(intent);
    }

    private static void onPrivateStatementClicked(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(privacyUrl);
        intent.setData(content_url);
        context.startActivity(intent);
    }

    /* *
    ** Callbacks for the cancel and agree buttons
    **/
    public interface AgreementDialogClickListener {
        void onDialogCancelClick();
        void onDialogAgreeClick();
    }
}
