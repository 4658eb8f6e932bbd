package com.brivovia.gamecenter.shell;

import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;

/**
 * Base of the shell tests: the app's two-minute installed-games loop, which starts in the
 * background at app start, ends with the test's app instead of running on in the test process.
 */
public abstract class ShellTestCase extends AppTestCase {

    @After
    public void stopInstalledGamesLoop() throws Exception {
        final Object helper = ReflectionHelpers.getField(BrivoViaApplication.getInstance(), "mInstalledGamesHelper");
        waitFor("the installed-games loop", () -> (Boolean) ReflectionHelpers.getField(helper, "mRepeatableTaskRunning"));
        ReflectionHelpers.callInstanceMethod(helper, "reset");
    }
}
