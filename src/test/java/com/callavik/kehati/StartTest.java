package com.callavik.kehati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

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
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("m.sqlite").exists());
        assertEquals(200, main.getMishna().getId());
    }
}
