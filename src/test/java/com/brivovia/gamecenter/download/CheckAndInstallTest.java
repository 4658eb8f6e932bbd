/*
 * Tests the Install button on a row in the Downloaded group. Each test downloads a catalog game to
 * completion through the shared helper, optionally installs an older copy, and then clicks
 * Install. The result depends on signatures: a new app, or one whose downloaded APK has the same
 * signature as the installed copy, gets an ACTION_VIEW intent for the APK file. A different
 * signature brings up a dialog whose positive button starts an uninstall.
 */
package com.brivovia.gamecenter.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.pojo.DownloadRecord;

public class CheckAndInstallTest extends DownloadTestCase {

    /**
     * Downloads the game to the end and taps Install on its row in the Downloaded group; with an
     * installed version, the installed app is signed by 0a0b0c0d and the APK by apkSigner.
     */
    private JSONObject downloadAndInstall(String gameId, int installedVersion, String apkSigner) throws Exception {
        final JSONObject game = startDownload(gameId);
        waitForState(pkg(game), vc(game), DownloadRecord.STATE_COMPLETE);
        // Zero means the game is not installed, so no signatures are set and the install goes
        // straight to the system.
        if (installedVersion > 0) {
            install(pkg(game), game.getString("name"), installedVersion, "0a0b0c0d");
            PackageInfo apk = new PackageInfo();
            apk.packageName = pkg(game);
            apk.signatures = new Signature[] {new Signature(apkSigner)};
            // The archive info is registered under the downloaded file's path, so reading the
            // APK's signatures there returns apkSigner.
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(record(pkg(game), vc(game)).appDestPath, apk);
        }
        final AppManagerActivity manager = openManager(1);
        // Only this game has been downloaded, so it is the first row of the group.
        waitFor("the downloaded row", () -> hasRows(manager, 1));
        assertEquals(game.getString("name"), ((TextView) row(manager, 1, 0).findViewById(R.id.app_name)).getText().toString());
        row(manager, 1, 0).findViewById(R.id.down_btn).performClick();
        return game;
    }

    @Test
    public void installOfANewAppHandsTheApkToTheSystemInstaller() throws Exception {
        JSONObject game = downloadAndInstall("1002", 0, null);
        // With nothing installed, the install intent starts during the click, so there is no wait.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.parse("file://" + record(pkg(game), vc(game)).appDestPath), install.getData());
    }

    @Test
    public void installedAppWithTheSameSignatureIsUpdated() throws Exception {
        JSONObject game = downloadAndInstall("1010", 1, "0a0b0c0d");
        // With an installed copy, the install intent appears only after a wait, so the test polls
        // for it without consuming it.
        waitFor("the install", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("file://" + record(pkg(game), vc(game)).appDestPath), install.getData());
    }

    @Test
    public void installedAppWithAnotherSignatureIsOfferedForUninstallInstead() throws Exception {
        JSONObject game = downloadAndInstall("1007", 1, "0e0f");
        // Mismatched signatures bring up an alert instead of an install intent.
        waitFor("the signature dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dlg_msg_signature_incompatible), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button posted, which starts the uninstall.
        shadowOf(Looper.getMainLooper()).idle();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:" + pkg(game)), uninstall.getData());
    }
}
