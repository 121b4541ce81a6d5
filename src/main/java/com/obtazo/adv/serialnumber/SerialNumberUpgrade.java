/*
 * Drives serial number entry: a dialog with four input fields whose contents are joined with
 * dashes, upper-cased, checked and stored through SerialNumberManager. On success it computes and
 * saves the expiry, makes PaymentManager recompute its ad-removal flag and confirms with an alert,
 * while failures show long toasts. isSupport tells callers whether serial entry is offered, and
 * shows a toast when it is not.
 */
package com.obtazo.adv.serialnumber;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obtazo.adv.R;
import com.obtazo.adv.external.ExternalADManager;
import com.obtazo.adv.pay.PaymentManager;
import com.obtazo.adv.utils.ToastUtil;

public class SerialNumberUpgrade {
    private Context mContext;
    private String serialnum;
    private EditText editTxtSerialNumFirst;
    private EditText editTxtSerialNumSecond;
    private EditText editTxtSerialNumThird;
    private EditText editTxtSerialNumFourth;

    public SerialNumberUpgrade(Context context){
        mContext = context;
    }

    public static boolean isSupport(){
        // Returns true only when ads are still needed and no valid serial number is stored.
        if (ExternalADManager.getInstance().needShowAD() && !SerialNumberManager.getInstance().hasValidSerialNumber()){
            return true;
        } else if (ExternalADManager.getInstance().needShowAD() && !SerialNumberManager.getInstance().hasValidSerialNumber()){
            return false;
        }

        // This is reached whenever the first condition fails, and it tells the user ads are
        // already removed.
        ToastUtil.getInstance().showLongToast(R.string.neroadv_enjoy_serial_num_remove_ads);
        return false;
    }

    public void onIconClicked5Times(){
        // Does nothing when a valid serial number is already stored. The dialog cannot be
        // cancelled from outside, so only its two buttons close it, and the field views are kept
        // so the Activate handler can read them.
        if(SerialNumberManager.getInstance().hasValidSerialNumber()){
            return;
        }

        final View view =  LayoutInflater.from(mContext).inflate(R.layout.neroadv_dialog_enter_serial_number,null);
        editTxtSerialNumFirst = view.findViewById(R.id.editTxtSerialNumFirst);
        editTxtSerialNumSecond = view.findViewById(R.id.editTxtSerialNumSecond);
        editTxtSerialNumThird = view.findViewById(R.id.editTxtSerialNumThird);
        editTxtSerialNumFourth = view.findViewById(R.id.editTxtSerialNumFourth);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(mContext.getResources().getText(R.string.neroadv_active_vip_version));
        builder.setPositiveButton(
                mContext.getResources().getString(R.string.neroadv_Activate),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        snInputed(getSerialNumberFromInput());
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(mContext.getResources().getText(R.string.neroadv_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setView(view);
        dialog.show();
    }

    private String getSerialNumberFromInput(){
        // With all four fields empty this yields "---", which snInputed treats as no input.
        return editTxtSerialNumFirst.getText().toString()+"-"+editTxtSerialNumSecond.getText().toString()+"-"+
                editTxtSerialNumThird.getText().toString()+"-"+editTxtSerialNumFourth.getText().toString();
    }

    private void snInputed(String sn) {
        // The "---" check catches four empty fields; upper-casing follows because the serial
        // pattern accepts only uppercase.
        if (TextUtils.isEmpty(sn) || sn.equalsIgnoreCase("---")) {
            Toast.makeText(mContext, mContext.getResources().getText(R.string.neroadv_enter_serial_number), Toast.LENGTH_LONG).show();
            return;
        }

        serialnum = sn.toUpperCase();
        if (!(SerialNumberManager.getInstance().isValidSerialNumber(serialnum))) {
            Toast.makeText(mContext, mContext.getResources().getText(R.string.neroadv_serial_number_invalid), Toast.LENGTH_LONG).show();
            return;
        }

        // Stores the number first, then calls expirationDate so hasValidSerialNumber sees the new
        // expiry, and then has PaymentManager recompute the flag from both sources.
        if (SerialNumberManager.getInstance().setSerialNumber(serialnum)) {
            SerialNumberManager.getInstance().expirationDate();
            PaymentManager.getInstance().setBoughtFromSerialNumber();
            showAlert(mContext.getResources().getText(R.string.neroadv_activated_serial_number).toString());
        } else {
            Toast.makeText(mContext, mContext.getResources().getText(R.string.neroadv_serial_number_invalid), Toast.LENGTH_LONG).show();
        }
    }

    private void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(msg);
        builder.setNegativeButton(mContext.getResources().getText(R.string.neroadv_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
