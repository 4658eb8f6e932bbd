// Stand-in for the ProgressDialog of the com.uc.dialog backport library, whose Java classes no registry serves.
// The platform ProgressDialog already has every member its callers use (setMessage, setIndeterminateDrawable, ...).
package com.uc.dialog;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }
}
