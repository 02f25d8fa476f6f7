/*
 * Events raised by WebViewDialog; if onComplete returns true, the dialog closes itself.
 */
package com.velbeza.asiapay;

import android.os.Bundle;

public interface DialogListener {

    public void onPageFinished(String url);

    public boolean onComplete(Bundle values);

    public void onError(String e);
    
    public void onDialogDismiss();
    
    public void onCancel();

}
