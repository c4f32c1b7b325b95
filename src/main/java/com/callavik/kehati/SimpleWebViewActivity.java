/*
 * Shows an asset, named by the intent extra "ASSET_URL", in a WebView hosted by a fragment. When
 * the URL points into the pics asset folder, onCreate decodes that picture to read its width. It
 * then computes an initial zoom percentage that fits the picture to the screen width. The activity
 * passes the URL and zoom to the fragment through its arguments, and the fragment sets up zooming
 * and loads the URL.
 */
package com.callavik.kehati;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.callavik.kehati.utils.App;

import java.io.IOException;
import java.io.InputStream;

public class SimpleWebViewActivity extends AppCompatActivity {

    public String assetUrl;

    @Override
    public void attachBaseContext(Context newBase) {
        Context context = App.localeHelper.applyLocale(newBase);
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.localeHelper.applyLocale(this);

        setContentView(R.layout.activity_about);

        Intent intent = getIntent();

        // The field must be set here, before getImageWidth runs below, because that method reads
        // it.
        assetUrl = intent.getStringExtra("ASSET_URL");

        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putString("ASSET_URL", assetUrl);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // scale the picture to the screen width, in percent
        int scale = getImageWidth() == 0 ? 100 : (int) ((double) screenWidth / getImageWidth() * 100);

        args.putInt("ASSET_SCALE", scale);

        fragment.setArguments(args);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.container, fragment);
        transaction.commit();
    }

    /**
     * Only URLs under the pics asset prefix are measured. The file name after the last slash maps
     * to the asset path "pics/<name>", so ".../pics/map.png" becomes "pics/map.png". The whole
     * bitmap is decoded just to read its width. Any other URL, an open failure or an undecodable
     * file yields 0.
     */
    public final int getImageWidth() {
        int width = 0;
        String assetPath;
        if (assetUrl.startsWith("file:///android_asset/pics/")) {
            assetPath = "pics/" + assetUrl.substring(assetUrl.lastIndexOf("/") + 1);
            Bitmap bitmap = null;
            try {
                InputStream in = getAssets().open(assetPath);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                width = bitmap.getWidth();
            }
        }
        return width;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The settings item is reported as handled but performs no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A fragment showing an asset in a web view.
     */
    public static class AboutFragment extends Fragment {

        public WebView webView;

        public AboutFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_about, container, false);

            Bundle bundle = this.getArguments();
            String assetUrl = bundle.getString("ASSET_URL");
            // getInt returns 0 when the key is absent. Only a positive scale is applied, so 0
            // leaves the WebView's default zoom.
            int assetScale = bundle.getInt("ASSET_SCALE");


            // load asset to webView
            webView = rootView.findViewById(R.id.webViewAbout);
            webView.setPadding(0, 0, 0, 0);
            if (assetScale > 0) {
                webView.setInitialScale(assetScale);
            }

            WebSettings webSettings = webView.getSettings();
            // Built-in zoom with visible controls lets the user adjust the computed initial scale.
            // Overview mode without a wide viewport keeps the page laid out to the view's width.
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(true);
            webSettings.setUseWideViewPort(false);
            webSettings.setLoadWithOverviewMode(true);

            webView.loadUrl(assetUrl);
            return rootView;
        }
    }
}
