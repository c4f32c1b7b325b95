/*
 * Runs the app once and prints what a reader sees: the title and the page's text with its tags
 * stripped. It then turns to the next mishna, destroys the activity and starts the app again,
 * showing the place restored from storage.
 */
package com.callavik.kehati;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does and prints what the main screen shows; then reads on one page,
 * closes the app and starts it again at the saved place. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun
{
    public static void print(String when, MainActivity main) {
        String html = Launcher.pageHtml(main);
        // Keeps the text from <body> on, turns each tag into a space and collapses runs of
        // whitespace into one.
        String text = html.substring(html.indexOf("<body>")).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        System.out.println(when + ": " + main.titleView.getText() + "\n" + text.trim() + "\n");
    }

    @Test
    public void run() throws Exception {
        MainActivity main = Launcher.start();
        print("first start", main);
        // the reader turns to the next mishna and closes the app
        main.pager.setCurrentItem(main.pager.getCurrentItem() - 1);
        Launcher.settle();
        Launcher.main.pause().stop().destroy();
        MainActivity later = Launcher.start();
        print("later start", later);
        assertNotNull(later.getMishna());
    }
}
