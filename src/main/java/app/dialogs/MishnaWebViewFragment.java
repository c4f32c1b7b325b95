/*
 * Builds an HTML page for one mishna from a MishnaContainer and the App preferences (language,
 * night mode, font, split mode, Bartenura position, mishna sdura, icons) and loads it into a web
 * view. onStart stores the container field in the arguments, and onCreateView reads it back from
 * them, builds the page and loads it. Links in the page go to MishnaWebViewClient. It opens asset
 * pages in SimpleWebViewActivity, or it writes a preference and asks the activity to reload the
 * pager. The host activity must be a DataStore whose database is a MishnaDatabase, and the
 * full-perek link also needs a PerekHostActivity.
 */
package app.dialogs;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.callavik.kehati.R;
import com.callavik.kehati.SimpleWebViewActivity;
import com.callavik.kehati.model.Item;
import com.callavik.kehati.model.MishnaContainer;
import com.callavik.kehati.utils.App;

import app.PerekHostActivity;
import app.data.DataStore;
import app.database.AppConstants;
import app.database.HebrewNumbers;
import app.database.MishnaDatabase;
import app.database.ScrollBridge;
import app.media.LogHelper;

/**
 * Shows a single mishna with its commentaries as an HTML page in a web view.
 */
public class MishnaWebViewFragment extends Fragment {


    /**
     * Set in onCreateView from the inflated layout's android.R.id.text1. It stays null if
     * inflation fails.
     */
    public WebView webView;
    /**
     * A caller may set this before the fragment starts. Whenever arguments exist, onCreateView
     * replaces it with their "MISHNA_CONTAINER" value.
     */
    public MishnaContainer container;

    static {
        LogHelper.getTag(MishnaWebViewFragment.class);
    }

    public MishnaWebViewFragment() {
        super();
    }


    /**
     * Puts the container into the arguments so that onCreateView, which prefers the arguments,
     * finds it. An existing non-null entry is kept, and nothing happens while container is null.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (container != null) {
            Bundle arguments = getArguments();
            // A fragment created without arguments gets a new bundle holding only the container.
            if (arguments == null) {
                arguments = new Bundle();
                arguments.putParcelable("MISHNA_CONTAINER", container);
                setArguments(arguments);
            } else if (!arguments.containsKey("MISHNA_CONTAINER") || arguments.getParcelable("MISHNA_CONTAINER") == null){
                // A bundle that lacks the key or holds null for it gets the current container.
                arguments.putParcelable("MISHNA_CONTAINER", container);
            }
        }
    }

    /**
     * Builds the HTML page for the mishna and loads it into the web view.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views
     * @param parent If non-null, this is the parent view that the fragment's
     *        UI should be attached to.  The fragment should not add the view itself,
     *        but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *        from a previous saved state as given here.
     *
     * @return returns the view object in the current container, or null if it could not be inflated
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView;
        try {
            // Inflating a layout with a web view can throw. In that case the error is logged only
            // when its message mentions "webview", and the fragment shows no view.
            rootView = inflater.inflate(R.layout.fragment_collection_object, parent, false);
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("webview")) {
                Log.e("MishnaWebViewFragment", e.getMessage());
            }
            // A null root view skips all page building, and onCreateView returns null.
            rootView = null;
        }
        if(rootView != null) {
            Bundle args = getArguments();
            webView = rootView.findViewById(android.R.id.text1);
            webView.setVerticalScrollBarEnabled(false);

            // Arguments win over the field, even when the field was set directly.
            if (args != null) {
                this.container = args.getParcelable("MISHNA_CONTAINER");
            } else if (this.container == null) {
                // With no arguments and no container set, the page falls back to
                // loadMishna(0, 0, 0). The activity must be a DataStore whose database is a
                // MishnaDatabase.
                this.container = ((MishnaDatabase) ((DataStore) getActivity()).getDatabase()).loadMishna(0, 0, 0);
            }
            MishnaContainer container = this.container;

            App prefs = App.instance;
            boolean beforeK = false;
            boolean afterK = false;
            int orientation = getResources().getConfiguration().orientation;
            // Only positive ids count as a single perek. Any other id turns off the split, the
            // icons, both commentaries and the Kehati reference.
            boolean singlePerek = container.getId() > 0;

            // The Bartenura is placed only for a single perek. Any other mode leaves both flags
            // false, so the subtitle is never appended.
            if (prefs.getBartenuraMode() == App.BartenuraMode.BEFORE_K && singlePerek) {
                beforeK = true;
            } else if (prefs.getBartenuraMode() == App.BartenuraMode.AFTER_K && singlePerek) {
                afterK = true;
            }

            boolean mishnaSdura = prefs.isMishnaSdura();
            boolean nightMode = prefs.isNightMode();
            // A page counts as audio when the container has texts or its id is negative. Each text
            // is then treated as an audio URL.
            boolean isAudio = container.getTexts().size() != 0 || container.getId() < 0;
            boolean isHebrew = prefs.isTextHebrew();
            boolean hideIcons = prefs.isHideIcons();
            App.SplitMode splitMode = prefs.getSplitMode();

            // headings of the two commentaries
            StringBuilder bartenuraHeading = new StringBuilder();
            bartenuraHeading.append("<p class=\"c\" style=\"text-align: center;\">");
            bartenuraHeading.append("רבי עובדיה מברטנורא");
            bartenuraHeading.append("</p>");
            StringBuilder kehatiHeading = new StringBuilder();
            kehatiHeading.append("<p class=\"c\" style=\"text-align: center;\">");
            kehatiHeading.append("ביאור קהתי");
            kehatiHeading.append("</p>");

            // The stylesheet name is built from prefixes: "n" for night mode, then "e" for
            // non-Hebrew, then "u.css". A night page in English uses "neu.css", and a day page in
            // Hebrew uses "u.css". These relative names resolve against the asset base URL given
            // when the page is loaded.
            StringBuilder strContent = new StringBuilder("<!DOCTYPE html><html dir=\"rtl\"><head><link rel=\"stylesheet\" href=\"");
            if (nightMode) {
                strContent.append("n");
            }
            if (!isHebrew) {
                strContent.append("e");
            }
            strContent.append("u.css\" type=\"text/css\"><meta charset=\"UTF-8\">");

            int fontSize = prefs.getFontSize();
            // Big font doubles the size, for example 18 to 36 px.
            if (prefs.isBigFont()) {
                fontSize = fontSize * 2;
            }

            strContent.append("<style type=\"text/css\">* { -webkit-touch-callout: none; -webkit-user-select: none;}")
                    .append("@font-face {font-family: MyFont;")
                    .append("src: url(\"file:///android_asset/")
                    .append(prefs.getFontFileName())
                    .append("\")}")
                    .append("body {font-family: MyFont;font-size:").append(fontSize)
                    .append("px;text-align: justify;word-wrap: normal;}");

            // Splitting needs both a split mode other than NO and a single perek. The same flag
            // later opens the panes and closes them.
            boolean split = splitMode != App.SplitMode.NO && singlePerek;
            if (split) {
                // Portrait splits 100%: a percent of 60
                // gives upper 60% and lower 40%. Landscape gives right 59% and left 34%, for a
                // total of 93%.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Integer upperPercent = splitMode.getPercent();
                    Integer lowerPercent = 100 - upperPercent;
                    // Locale.US keeps the CSS numbers in ASCII digits whatever the device locale
                    // is.
                    strContent.append(String.format(java.util.Locale.US, " .upper {height: %d%%;}", upperPercent));
                    strContent.append(String.format(java.util.Locale.US, " .lower {height: %d%%;}", lowerPercent));
                } else {
                    Integer rightPercent = splitMode.getPercent() - 1;
                    Integer leftPercent = 93 - rightPercent;
                    strContent.append(String.format(java.util.Locale.US, " .right_side {width: %d%%;}", rightPercent));
                    strContent.append(String.format(java.util.Locale.US, " .left_side {width: %d%%;}", leftPercent));
                }
            }
            strContent.append("</style>");

            // scroll.js runs against the JSInterface bridge that is registered before the page
            // loads.
            strContent.append("<script src=\"file:///android_asset/jquery.min.js\"></script>");
            strContent.append("<script src=\"file:///android_asset/scroll.js\"></script>");
            // The audio.js player script and its styles are added only for audio pages. createAll
            // turns every audio tag into a player.
            if (isAudio) {
                strContent.append("<script src=\"file:///android_asset/audiojs/audio.min.js\"></script>");
                strContent.append("<script>audiojs.events.ready(function() {var as = audiojs.createAll();});</script>");
                strContent.append("<style type=\"text/css\" title=\"audiojs\">.audiojs{width:100%;}.audiojs .scrubber{width:50%;}</style>");
            }
            strContent.append("</head><body>");

            // Opens an outer div and the first pane, upper in portrait or right in landscape. The
            // first pane closes after the mishna text, and the outer div closes at the end of the
            // body.
            if (split) {
                strContent.append("<div>");
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    strContent.append("<div class=\"upper\">");
                } else {
                    strContent.append("<div class=\"right_side\">");
                }
            }

            if (isAudio) {
                for (String url : container.getTexts()) {
                    // URLs of length 0 or 1 are skipped, so they get no player.
                    if (url.length() > 1) {
                        strContent.append("<div class=\"audiojs \" classname=\"audiojs\" style=\"width: 100%;\">");
                        strContent.append("<audio src=\"").append(url).append("\" preload=\"auto\"></audio><div class=\"scrubber\">");
                        strContent.append("<div class=\"loaded\" style=\"width: 50%;\"></div></div></div>");
                    }
                }
            }

            int mishnaId = container.getId();
            // Ids 3141 to 3174 inclusive get a picture link. Since it is an asset URL, tapping it
            // opens SimpleWebViewActivity.
            if (mishnaId >= 3141 && mishnaId <= 3174) {
                strContent.append("<a href=\"").append("file:///android_asset/").append("pics/Mikdash.png").append("\"><img src=\"")
                        .append("file:///android_asset/").append("pics/Mikdash.png")
                        .append("\" height=\"40\" width=\"55\"/></a><br/>");
            }

            if (!hideIcons && singlePerek) {
                strContent.append("<a style=\"float: left;height: 28px;line-height:28px;\" href=\"mishnaapp:///lang.")
                        .append(isHebrew ? "en" : "he")
                        .append("\"><img class=\"flags\" src=\"");
                if (nightMode) {
                    strContent.append("n");
                }
                strContent.append(isHebrew ? "en" : "he")
                        .append(".png\" height=\"28\" width=\"48\"></a>");


                // The language suffix on this link is ignored by handleUrl, which checks only the
                // prefix. The image name puts "e" before "n", so night mode in English gives
                // "enwhole_perek.png".
                strContent.append("<a style=\"float: left;height: 28px;line-height:28px;\" href=\"mishnaapp:///full_perek")
                        .append(isHebrew ? "en" : "he")
                        .append("\"><img class=\"flags\" src=\"");
                if (!isHebrew) {
                    strContent.append("e");
                }
                if (nightMode) {
                    strContent.append("n");
                }
                strContent.append("whole_perek.png\" height=\"28\" width=\"35\"></a>");

                // The link carries the toggled value: with sdura on, it ends in ".false" and the
                // icon uses the "_sel" image.
                strContent.append("<a style=\"float: left;height: 28px;line-height:28px;\" href=\"mishnaapp:///mishna_sdura.")
                        .append(mishnaSdura ? "false" : "true")
                        .append("\"><img class=\"flags\" src=\"");
                if (nightMode) {
                    strContent.append("n");
                }
                strContent.append("mishna_sdura");
                if (mishnaSdura) {
                    strContent.append("_sel");
                }
                strContent.append(".png\" height=\"28\" width=\"32\"></a>");

                strContent.append("<br style=\"display:block; margin-top:1px; line-height:1px;content: \" \";\" />");
            }

            int mishnaNumber = container.getMishnaNumber();
            // Only the first mishna of a perek gets a heading. Perek 1 shows the massechet name
            // with perek alef, and any later perek shows its Hebrew numeral.
            if (mishnaNumber == 1) {
                if (!isHebrew) {
                    strContent.append("<br/>");
                }
                int perekNumber = container.getPerekNumber();
                if (perekNumber == 1) {
                    strContent.append("<p class=\"a\">מסכת ")
                            .append(container.getMassechet().getHebrewName())
                            .append("</br>פרק א</p>");
                } else {
                    strContent.append("<p class=\"a\">פרק ").append(HebrewNumbers.toHebrewNumeral(perekNumber)).append("</p>");
                }
            }
            // When the icons are hidden, the sdura state appears as text on the first mishna
            // instead of as a selected icon.
            if (mishnaNumber == 1 && mishnaSdura && hideIcons) {
                strContent.append("<p class=\"c\" style=\"text-align: center;\">").append(getString(R.string.mishna_sdura)).append("</p>");
            }

            // Only this one mishna id gets the extra intro string from resources.
            if (mishnaId == 2569) {
                strContent.append(getResources().getString(R.string.avot_intro_perek6));
            }

            // The numbered label is left out in sdura mode and for mishna numbers of 0 or less.
            if (!mishnaSdura && mishnaNumber > 0) {
                strContent.append("<span class=\"b\">").append("משנה ").append(HebrewNumbers.toHebrewNumeral(mishnaNumber)).append("</span>");
            }

            strContent.append(container.getTitle());

            // This cast needs the activity to be a DataStore, and the lines below also cast its
            // database to MishnaDatabase.
            AppConstants database = ((DataStore) getActivity()).getDatabase();
            Item massechet = container.getMassechet();
            // A container without a massechet falls back to a lookup by mishna id. If that also
            // gives null, no closing label is written.
            if (massechet == null) {
                massechet = ((MishnaDatabase) database).getMassechetByMishna(mishnaId);
            }
            if (massechet != null) {
                int massechetId = massechet.getId();
                MishnaDatabase mishnaDatabase = (MishnaDatabase) database;
                // The closing label appears only on the last mishna of its massechet. The optional
                // perek label comes from perekLabelsByMishna, keyed by mishna id.
                if (mishnaId == mishnaDatabase.getLastMishnaId(massechetId)) {
                    strContent.append("<p class=\"x-22 po8\"><span class=\"x-21\">סליק מסכת ")
                            .append(massechet.getHebrewName());
                    // The perek label is appended only when the map has an entry for this mishna
                    // id.
                    if (AppConstants.perekLabelsByMishna.get(mishnaId) != null) {
                        strContent.append(" ופרק ").append(AppConstants.perekLabelsByMishna.get(mishnaId));
                    }
                    strContent.append("</span></p>");
						// Mishna ids listed in sederEndMishnaIds also get the seder heading and a link to
						// hadran.html.
						if (AppConstants.sederEndMishnaIds.contains(mishnaId)) {
						strContent.append("<p class=\"x-22 po2\"><span class=\"x-21\">הדרן עלך ")
								.append(mishnaDatabase.getSederName(massechet.getId()))
								.append("</span></p>");
						strContent.append("<p class=\"a\"><a href=\"")
								.append("file:///android_asset/hadran.html")
								.append("\">").append(getString(R.string.hadran)).append("</a></p>");
					}
                }
            }
            // English pages get a trailing line break before the commentary pane.
            if (!isHebrew) {
                strContent.append("<br/>");
            }
            // Closes the first pane and opens the second, lower in portrait or left in landscape,
            // for the commentaries.
            if (split) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    strContent.append("</div><div class=\"lower\">");
                } else {
                    strContent.append("</div><div class=\"left_side\">");
                }
            }

            // The Bartenura subtitle appears only in Hebrew, before or after the Kehati text
            // depending on beforeK and afterK.
            if (isHebrew && beforeK) {
                strContent.append(bartenuraHeading);
                strContent.append(container.getSubtitle());
            }
            // In English, the reference is wrapped in a left-to-right div because the page itself
            // is right-to-left.
            if (singlePerek) {
                if (isHebrew) {
                    strContent.append(kehatiHeading);
                } else {
                    strContent.append("<div dir=\"ltr\">");
                }
                strContent.append(container.getReference());
                if (!isHebrew) {
                    strContent.append("</div>");
                }
            }

            if (isHebrew && afterK) {
                strContent.append(bartenuraHeading);
                strContent.append(container.getSubtitle());
            }

            // Closes the second pane and the outer div opened for the split.
            if (split) {
                strContent.append("</div></div>");
            }

            strContent
                    .append("</body>")
                    .append("</html>");

            String outString = strContent.toString();

            WebSettings webSettings = webView.getSettings();
            // The client is set before loading so that links in this page are caught by handleUrl.
            webView.setWebViewClient(new MishnaWebViewClient());
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webSettings.setBuiltInZoomControls(false);
            // The bridge is exposed to page scripts as "JSInterface", and JavaScript is switched
            // on before the load.
            webView.addJavascriptInterface(new ScrollBridge(getActivity()), "JSInterface");
            webSettings.setJavaScriptEnabled(true);
            // With the asset base URL, relative names such as the stylesheet and the icon images
            // resolve inside the app's assets.
            webView.loadDataWithBaseURL("file:///android_asset/", outString, "text/html", "utf-8", null);
        }

        return rootView;
    }

    public class MishnaWebViewClient extends WebViewClient {

        /**
         * Returns true when the app handles the URL itself, so the web view does not load it. It
         * returns false to let the web view load it. Prefixes are checked in order and the first
         * match wins.
         */
        public final boolean handleUrl(String url) {
            if (url.startsWith("file:///android_asset")) {
                // Asset links, such as hadran.html and the pictures, open in a separate activity,
                // with the URL passed as the "ASSET_URL" extra.
                Intent intent = new Intent(getActivity(), SimpleWebViewActivity.class);
                intent.putExtra("ASSET_URL", url);
                startActivity(intent, null);
            } else if (url.startsWith("mishnaapp:///lang.")) {
                App prefs = ((App) getActivity().getApplication());
                SharedPreferences.Editor editor = prefs.getPreferences().edit();
                // A URL ending in "he" stores the Hebrew code, and any other ending stores
                // English. The stored value is the code turned into a string, and reloadPager then
                // rebuilds the pages with the new setting.
                editor.putString(getString(R.string.text_lang_key), "" + (url.endsWith("he") ? App.Language.HEBREW : App.Language.ENGLISH).code);
                editor.apply();
                editor.commit();
                ((DataStore) getActivity()).reloadPager(false);
            } else if (url.startsWith("mishnaapp:///full_perek")) {
                ((PerekHostActivity) getActivity()).openPerek();
            } else if (url.startsWith("mishnaapp:///mishna_sdura.")) {
                App prefs = ((App) getActivity().getApplication());
                SharedPreferences.Editor editor = prefs.getPreferences().edit();
                // Stores true only when the URL ends in "true", which matches the toggled value
                // written into the link.
                editor.putBoolean(getString(R.string.mishna_sdura_key), url.endsWith("true"));
                editor.apply();
                editor.commit();
                ((DataStore) getActivity()).reloadPager(false);
            } else {
                // Any other URL is left to the web view.
                return false;
            }
            return true;
        }

        /**
         * This overload serves API 24 and later, and the string overload below serves older
         * versions. Both go through handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }
    }

}
