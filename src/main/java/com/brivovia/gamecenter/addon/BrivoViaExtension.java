/*
 * Opens the add-on's dialog activity when the browser invokes the extension, starting it through
 * the browser's util helper.
 */
package com.brivovia.gamecenter.addon;

import android.content.Intent;

import com.uc.addon.sdk.remote.AbstractExtension;
import com.uc.addon.sdk.remote.Browser;

public class BrivoViaExtension extends AbstractExtension {

	@Override
	public void onInvoke() {
		Browser browser = getBrowser();
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), AddonDialogActivity.class);
		// NEW_TASK is needed because the start comes from the application context rather than an
		// activity; CLEAR_TOP reuses an existing instance in the task and clears activities above
		// it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		browser.util.startActivity(intent);
	}

}
