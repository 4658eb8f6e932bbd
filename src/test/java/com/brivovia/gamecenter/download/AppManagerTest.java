/*
 * Tests the file-manager screen through its expandable list, whose groups are 0 downloading, 1
 * downloaded, 2 update and 3 installed. Each test uses the DownloadTestCase helpers to install
 * packages or start downloads, opens the manager with one group expanded, and waits for the rows
 * to arrive. It then clicks rows, the more-actions pad or buttons, and checks the stored record,
 * the files on disk, the group contents or the started intent. rowOf finds rows by their shown
 * name, so -1 means the game is not in that group.
 */
package com.brivovia.gamecenter.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.FeatureDetailsActivity;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.pojo.DownloadRecord;

public class AppManagerTest extends DownloadTestCase {

    @Test
    public void updateGroupOffersTheNewVersionOfAnOlderInstalledGameAndUpdateDownloadsIt() throws Exception {
        final JSONObject game = server.getCatalog().game("1001");
        // Version code 5 gives an installed versionName of "0.5", because install builds it as
        // "0." plus the code.
        install(pkg(game), game.getString("name"), 5, null);
        final AppManagerActivity manager = openManager(2);
        waitFor("the update row", () -> rowOf(manager, 2, game.getString("name")) >= 0);
        View row = row(manager, 2, rowOf(manager, 2, game.getString("name")));
        // The version label shows the installed name and the catalog's name, each prefixed with
        // "v" and joined by " | ".
        assertEquals("v0.5 | v" + game.getString("versionName"), ((TextView) row.findViewById(R.id.app_version)).getText().toString());

        row.findViewById(R.id.update_btn).performClick();
        // Waiting on the stored record's state works because the update button starts an ordinary
        // download of the catalog version.
        waitForState(pkg(game), vc(game), DownloadRecord.STATE_COMPLETE);
        // After that download completes, the game no longer appears in the update group.
        assertEquals(-1, rowOf(manager, 2, game.getString("name")));
    }

    @Test
    public void updateIgnoredAtOneVersionStaysHiddenUntilTheNextVersion() throws Exception {
        final JSONObject ignored = server.getCatalog().game("1001");
        final JSONObject other = server.getCatalog().game("1008");
        install(pkg(ignored), ignored.getString("name"), 5, null);
        // A second outdated game is needed so that a later manager has an update row to wait for.
        install(pkg(other), other.getString("name"), 1, null);
        final AppManagerActivity first = openManager(2);
        waitFor("the update rows", () -> rowOf(first, 2, ignored.getString("name")) >= 0);
        tap(first, 2, rowOf(first, 2, ignored.getString("name"))).findViewById(R.id.more_ignore).performClick();
        // Ignoring removes the row at once, with no wait.
        assertEquals(-1, rowOf(first, 2, ignored.getString("name")));

        // Zeroing NetService's cache timestamp makes the next manager fetch the update list again
        // instead of reusing the earlier reply.
        setStatic(NetService.class, "mUpgradableAppsCacheTimestamp", 0L);
        final AppManagerActivity again = openManager(2);
        // The test waits on the other game because its row proves the fresh list has arrived; only
        // then does the ignored game's absence mean something.
        waitFor("the other update", () -> rowOf(again, 2, other.getString("name")) >= 0);
        assertEquals(-1, rowOf(again, 2, ignored.getString("name")));

        try {
            // Raising the catalog's versionCode by one makes the server offer a version newer than
            // the ignored one.
            ignored.put("versionCode", vc(ignored) + 1);
            setStatic(NetService.class, "mUpgradableAppsCacheTimestamp", 0L);
            final AppManagerActivity next = openManager(2);
            waitFor("the next version's update", () -> rowOf(next, 2, ignored.getString("name")) >= 0);
        } finally {
            // The finally block resets the server even when the wait times out.
            server.reset();
        }
    }

    /** A new intent to the open Game Center, as a download notification's tap, expands the asked group on screen. */
    @Test
    public void newIntentExpandsTheAskedGroupOfTheFileManagerOnScreen() throws Exception {
        // The activity is built through a controller so that newIntent can later reach this same
        // instance, as happens when the app is already open.
        ActivityController<AppManagerActivity> controller = Robolectric.buildActivity(AppManagerActivity.class,
                new Intent(app, AppManagerActivity.class).putExtra("tabx", 0).putExtra("expand", 0)).setup();
        final AppManagerActivity manager = controller.get();
        final JSONObject game = startDownload("1002");
        waitFor("the downloaded row", () -> rowOf(manager, 1, game.getString("name")) >= 0);
        final ExpandableListView list = (ExpandableListView) manager.findViewById(R.id.download_list);
        list.expandGroup(0); // the user opens the Downloading group, which closes the others
        assertFalse(list.isGroupExpanded(1));

        // This intent matches the one a download notification carries, with expand 1 for the
        // Downloaded group.
        controller.newIntent(new Intent(app, AppManagerActivity.class).putExtra("tabx", 0).putExtra("expand", 1));
        waitFor("the Downloaded group", () -> list.isGroupExpanded(1) && rowOf(manager, 1, game.getString("name")) >= 0);
    }

    @Test
    public void deletingAPausedDownloadRemovesItsFileConfigAndRecord() throws Exception {
        // At 16 KiB per second the download is still running when it is paused.
        server.setFileBytesPerSecond(16 * 1024);
        final JSONObject game = startDownload("1006");
        waitFor("some progress", () -> record(pkg(game), vc(game)).getDownloadedBytes() > 0);
        service.pauseDownloadTask(pkg(game), vc(game));
        File file = new File(record(pkg(game), vc(game)).appDestPath);
        // A paused partial file keeps a sidecar with the ".cfg" suffix next to it.
        assertTrue(new File(file + ".cfg").exists());

        final AppManagerActivity manager = openManager(0);
        // Only this game is downloading, so its row must be the first one.
        waitFor("the paused row", () -> rowOf(manager, 0, game.getString("name")) == 0);
        tap(manager, 0, 0).findViewById(R.id.more_delete).performClick();
        // The delete takes effect during the click: the file, its config and its record are all
        // gone without waiting.
        assertFalse(file.exists());
        assertFalse(new File(file + ".cfg").exists());
        assertNull(record(pkg(game), vc(game)));
        waitFor("the placeholder", () -> !hasRows(manager, 0));
    }

    @Test
    public void emptyDownloadingRowAndBottomButtonOpenTheirFeaturedColumns() throws Exception {
        final AppManagerActivity manager = openManager(0);
        waitFor("the downloading placeholder", () -> !hasRows(manager, 0));
        // The group_no_task link exists only on the empty group's placeholder row. Each link is
        // paired by index with the column id it should open.
        View[] links = {row(manager, 0, 0).findViewById(R.id.group_no_task), manager.findViewById(R.id.bottom_btn)};
        String[] colmids = {"featured-games.downloading", "featured-games.filemanager.morehotgames"};
        for (int i = 0; i < links.length; i++) {
            links[i].performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the activity its own click started.
            Intent column = shadowOf(app).getNextStartedActivity();
            assertEquals(FeatureDetailsActivity.class.getName(), column.getComponent().getClassName());
            assertEquals(colmids[i], column.getStringExtra("colmid"));
        }
    }

    @Test
    public void installedRowDetailsOpensTheGamesPageFoundByItsPackage() throws Exception {
        final JSONObject game = server.getCatalog().game("1010");
        // Installing at the catalog's own version code puts the game in the installed group, not
        // the update group.
        install(pkg(game), game.getString("name"), vc(game), null);
        final AppManagerActivity manager = openManager(3);
        waitFor("the installed row", () -> rowOf(manager, 3, game.getString("name")) >= 0);
        tap(manager, 3, rowOf(manager, 3, game.getString("name"))).findViewById(R.id.more_detail).performClick();
        // The poll consumes started intents until one is AppDetailsActivity whose breadcrumb
        // bundle holds the game's id as a string.
        waitFor("the details page", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && AppDetailsActivity.class.getName().equals(next.getComponent().getClassName())
                    && String.valueOf(game.getInt("gameId")).equals(next.getBundleExtra("breadcrumb").getString("gameId"));
        });
    }
}
