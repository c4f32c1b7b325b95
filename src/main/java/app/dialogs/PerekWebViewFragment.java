package app.dialogs;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.callavik.kehati.model.Perek;
import com.callavik.kehati.utils.App;

import app.data.DataStore;
import app.database.AppConstants;
import app.database.HebrewNumbers;
import app.database.MishnaDatabase;
import app.database.ScrollBridge;
import common.util.AppUtil;

/**
 * Shows all mishnayot of one perek as an HTML page in a web view.
 */
public class PerekWebViewFragment extends Fragment {

	public WebView webView;
	/**
	 * Overwritten from the "PEREK_ID" argument in onCreateView.
	 */
	public int perekId = 1;

	public PerekWebViewFragment() {
		super();
	}

	/**
	 * Sets up the web view and shows a loading message; the perek text is loaded in onResume.
	 *
	 * @param inflater The LayoutInflater object that can be used to inflate any views
	 * @param container If non-null, this is the parent view that the fragment's
	 *        UI should be attached to.  The fragment should not add the view itself,
	 *        but this can be used to generate the LayoutParams of the view.
	 * @param savedInstanceState If non-null, this fragment is being re-constructed
	 *        from a previous saved state as given here.
	 *
	 * @return returns the view object in the current container
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_collection_object, container, false);
		Bundle args = getArguments();
		// The fragment must be created with arguments. A missing "PEREK_ID" reads as 0, and the
		// page then shows the not-available text.
		perekId = args.getInt("PEREK_ID");
		webView = rootView.findViewById(android.R.id.text1);
		webView.setVerticalScrollBarEnabled(false);
		WebSettings webSettings = webView.getSettings();
		webView.setWebViewClient(new PerekWebViewClient());
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setBuiltInZoomControls(false);
		webView.addJavascriptInterface(new ScrollBridge(getActivity()), "JSInterface");
		webSettings.setJavaScriptEnabled(true);
		webView.loadDataWithBaseURL("file:///android_asset/", getString(R.string.wait_loading), "text/html", "utf-8", null);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The loading message is shown again on every resume. The page is built 150 ms later on
		// this thread's looper.
		webView.loadDataWithBaseURL("file:///android_asset/", getString(R.string.wait_loading), "text/html", "utf-8", null);

		Handler handler = new Handler();

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				final DataStore dataStore = (DataStore) getActivity();

				// The activity may be detached by the time the delayed task runs. In that case
				// nothing is loaded.
				if (dataStore != null ) {
					final String empty = "Text not available";
					String strContent;
					int whichPerek = perekId;
					AppConstants database = dataStore.getDatabase();
					MishnaDatabase mishnaDatabase = (MishnaDatabase) database;

					// reopen the database if it was closed
					if (mishnaDatabase.database == null || !mishnaDatabase.database.isOpen()) {
						mishnaDatabase.ready = AppUtil.prepareDatabase(mishnaDatabase);
					}
					// Only ids 1 to 525 are looked up. Any other id shows the not-available text.
					if (mishnaDatabase.ready && whichPerek > 0 && whichPerek <= 525) {
						Perek perek = mishnaDatabase.getPerekById(whichPerek);
						// Checked again after getPerekById because the query below uses the
						// database field directly.
						if (mishnaDatabase.database == null || !mishnaDatabase.database.isOpen()) {
							mishnaDatabase.ready = AppUtil.prepareDatabase(mishnaDatabase);
						}
						// A perek with neither a first nor a last mishna id shows the
						// not-available text.
						if (mishnaDatabase.ready && (perek.getFromMishna() > 0 || perek.getToMishna() > 0)) {
							App prefs = App.instance;
							boolean isHebrew = prefs.isTextHebrew();
							boolean mishnaSdura = prefs.isMishnaSdura();
							boolean nightMode = prefs.isNightMode();

							// The query is picked from the language and mishnaSdura settings. The
							// first and the last mishna ids are bound in that order.
							Cursor cursor = mishnaDatabase.database.rawQuery(mishnaDatabase.queries.get(
									isHebrew ? (mishnaSdura ? MishnaDatabase.QueryKey.qMishnaInRange_msdura : MishnaDatabase.QueryKey.qMishnaInRange) :
											(mishnaSdura ? MishnaDatabase.QueryKey.qMishnaInRange_en_msdura : MishnaDatabase.QueryKey.qMishnaInRange_en)),
									new String[] {Integer.toString(perek.getFromMishna()), Integer.toString(perek.getToMishna())});
							if (cursor != null && cursor.moveToFirst()) {
								StringBuilder strContentSB = new StringBuilder("<!DOCTYPE html><html dir=\"rtl\"><head><link rel=\"stylesheet\" href=\"");
								// "n" for night mode, then "e" for non-Hebrew text, as on the mishna
								// page: night mode in English gives "neu.css".
								if (nightMode) {
									strContentSB.append("n");
								}
								if (!isHebrew) {
									strContentSB.append("e");
								}
								strContentSB.append("u.css\" type=\"text/css\">");
								strContentSB.append("<meta charset=\"UTF-8\" name=\"viewport\" content=\"width=device-width, initial-scale=1\">");

								int fontSize = prefs.getFontSize();
								if (prefs.isBigFont()) {
									fontSize = fontSize * 2;
								}

								// add some css and js
								strContentSB.append("<script src=\"file:///android_asset/jquery.min.js\"></script>");
								strContentSB.append("<script src=\"file:///android_asset/scroll.js\"></script>");

								// The collapsible commentary sections rely on jQuery Mobile. It is
								// loaded only when commentaries are shown and on API 19 or later.
								if (!mishnaSdura && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									strContentSB.append("<link rel=\"stylesheet\" href=\"file:///android_asset/jquery.mobile-1.4.5.min.css\">");
									strContentSB.append("<script src=\"file:///android_asset/jquery-1.12.4.min.js\"></script>");
									strContentSB.append("<script src=\"file:///android_asset/jquery.mobile-1.4.5.min.js\"></script>");
								}
								strContentSB.append("<style type=\"text/css\">* { -webkit-touch-callout: none; -webkit-user-select: none;}")
										.append("@font-face {font-family: MyFont;src: url(\"file:///android_asset/")
										.append(prefs.getFontFileName())
										.append("\")}.body_style {font-family: MyFont;font-size:").append(fontSize)
										.append("px;text-align: justify;word-wrap: normal;") .append("margin-right: 5px !important;margin-left: 5px !important;}</style></head><body>");

                                if (mishnaSdura) {
                                    strContentSB.append("<p class=\"c\" style=\"text-align: center;\">").append(mishnaDatabase.context.getResources().getString(R.string.mishna_sdura)).append("</p>");
                                }

								if (perek.getChapterNumber() == 305) {
									strContentSB.append(mishnaDatabase.context.getResources().getString(R.string.avot_intro_perek6));
								}

								// Column 3 is the mishna number, 4 the text and 5 the commentary.
								// Decoded text is appended as markup without escaping.
								while (!cursor.isAfterLast()) {
									strContentSB.append("<div class=\"body_style\">");
                                    int mishnaNumber = cursor.getInt(3);
									if (!mishnaSdura && mishnaNumber > 0) {
										strContentSB.append("<span class=\"b\">").append("משנה ").append(HebrewNumbers.toHebrewNumeral(mishnaNumber)).append("</span>");
                                    }
									strContentSB.append(mishnaDatabase.decompress(cursor.getBlob(4))).append("</div>");
                                    // Commentaries go in a collapsible headed by the app name.
                                    // mishnaSdura mode adds only a spacer paragraph.
                                    if (!mishnaSdura) {
										strContentSB.append("<div data-role=\"collapsible\"><h3>").append(mishnaDatabase.context.getString(R.string.app_name)).append("</h3>");
										strContentSB.append("<div class=\"body_style\">").append(mishnaDatabase.decompress(cursor.getBlob(5))).append("</div>");
									} else {
                                        strContentSB.append("<p class=\"x-22\" ></p>");
                                    }
									strContentSB.append("</div>");

                                    cursor.moveToNext();
								}
								// Closed before the end-of-massechet lookups below.
								cursor.close();
                                // On the last perek, getMassechetByPerek and perekLabelsByPerek are both
                                // keyed by the chapter number.
                                if (mishnaDatabase.isLastPerek(perek)) {
                                    int chapterNumber = perek.getChapterNumber();
                                    Item item = mishnaDatabase.getMassechetByPerek(chapterNumber);
                                    strContentSB.append("<p class=\"x-22 po8\"><span class=\"x-21\">סליק מסכת ")
                                            .append(item.getHebrewName());
                                    if (AppConstants.perekLabelsByPerek.get(chapterNumber) != null) {
                                        strContentSB.append(" ופרק ").append(AppConstants.perekLabelsByPerek.get(chapterNumber));
                                    }
                                    strContentSB.append("</span></p>");
                                    // The hadran link needs a nonzero chapter number and a last
                                    // mishna id listed in sederEndMishnaIds.
                                    if (perek.getChapterNumber() != 0 && AppConstants.sederEndMishnaIds.contains(perek.getToMishna())) {
                                        strContentSB.append("<p class=\"x-22 po2\"><span class=\"x-21\">הדרן עלך ")
                                                .append(mishnaDatabase.getSederName(item.getId()))
                                                .append("</span></p>");
                                        strContentSB.append("<p class=\"a\"><a href=\"")
                                                .append("file:///android_asset/hadran.html")
                                                .append("\">").append(mishnaDatabase.context.getString(R.string.hadran)).append("</a></p>");
                                    }
                                }
								strContentSB.append("</body>").append("</html>");
								strContent = strContentSB.toString();
							} else {
								if (cursor != null) cursor.close();
								strContent = empty;
							}

						} else {
							strContent = empty;
						}
					} else {
						strContent = empty;
					}
					// Every failure path loads the plain "Text not available" string instead of a
					// page.
					webView.loadDataWithBaseURL("file:///android_asset/", strContent, "text/html", "utf-8", null);
				}
			}
		}, 150L);
	}

	/**
	 * Only asset links are intercepted and opened in SimpleWebViewActivity. Other URLs return
	 * false and load in the web view.
	 */
	public class PerekWebViewClient extends WebViewClient {

		public final boolean handleUrl(String url) {
			if (url.startsWith("file:///android_asset")) {
				Intent intent = new Intent(getContext(), SimpleWebViewActivity.class);
				intent.putExtra("ASSET_URL", url);
				startActivity(intent, null);
			} else {
				return false;
			}
			return true;
		}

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
