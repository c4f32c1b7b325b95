/*
 * Gives scroll.js two JavaScript-callable methods that read and store the page's scroll offset.
 * Both go through the host activity, which must implement DataStore.
 */
package app.database;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.callavik.kehati.model.MishnaContainer;

import app.data.DataStore;

/**
 * The page's scroll position, read and written by scroll.js through the hosting DataStore.
 */
public class ScrollBridge
{
    public Activity activity;

    public ScrollBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public long getPosition() {
        // Methods marked @JavascriptInterface are called on a WebView background thread, not the
        // main thread.
        DataStore store = (DataStore) activity;
        MishnaContainer mishna = store.getMishna();
        // the full-perek screen has no current mishna
        return store.getScrollPosition(mishna != null ? mishna.getId() : 0);
    }

    @JavascriptInterface
    public void setPosition(long position) {
        ((DataStore) activity).setScrollPosition(position);
    }
}
