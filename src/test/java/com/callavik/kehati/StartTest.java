/*
 * A single Robolectric test of the first launch. Starting with a deep-link view intent must leave
 * m.sqlite in the app's database folder and open mishna 200, the number at the end of the link's
 * path. The test then makes SplashScreenActivity.copyFile read from a stream that fails, and
 * checks that prepareDatabase recovers.
 */
package com.callavik.kehati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void firstStartCopiesTheDatabaseAndADeepLinkOpensItsMishna() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplink.example/4_200"));
        MainActivity main = Launcher.start(link);
        File db = RuntimeEnvironment.getApplication().getDatabasePath("m.sqlite");
        assertTrue(db.exists());
        assertEquals(200, main.getMishna().getId());
        // a copy that fails partway leaves no file, so the next start copies again
        InputStream failing = new InputStream() {
            int read;
            @Override public int read() throws IOException {
                // Returns zero bytes 4096 times and then throws, so the copy breaks partway
                // through.
                if (++read > 4096) throw new IOException("disk full");
                return 0;
            }
        };
        assertFalse(SplashScreenActivity.copyFile(failing, db));
        // The false result and the missing file show that a broken copy leaves nothing behind;
        // prepareDatabase then succeeds by copying again.
        assertFalse(db.exists());
        assertTrue(SplashScreenActivity.prepareDatabase());
    }
}
