/*
 * Finds audio item ids whose letter and neshama flag match by querying the bundled
 * audio-mishna.xml asset with XPath. The letter comes either from the caller or from the database
 * for a given mishna id. Each call reads and parses the asset again, and nothing is cached between
 * calls.
 */
package app.data.query;

import android.content.res.AssetManager;

import com.callavik.kehati.utils.App;

import app.database.AppConstants;
import app.database.MishnaDatabase;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NeshamaQuery extends Query
{
    public String letter = null;
    /**
     * Turned into the attribute value "y" or "n" when building the XPath filter; the id-based
     * constructor leaves it false.
     */
    public boolean neshama = false;

    /**
     * A mishna id of zero or less leaves letter null, so findIds returns null.
     */
    public NeshamaQuery(AppConstants constants, int mishnaId) {
        super(constants);
        if (mishnaId > 0) {
            letter = ((MishnaDatabase)database).getLetter(mishnaId);
        }
    }

    public NeshamaQuery(AppConstants constants, String letterParam, boolean neshamaParam) {
        super(constants);
        letter = letterParam;
        neshama = neshamaParam;
    }

    public ArrayList<Integer> findIds() {
        if (letter == null) return null;
        String queryString;
        XPath xPath = XPathFactory.newInstance().newXPath();
        String isNeshama = neshama ? "y" : "n";
        ArrayList<Integer> values = new ArrayList<Integer>();

        // The asset is reached through the app-wide instance rather than through the database
        // passed to the constructor.
        AssetManager assets = App.instance.getAppContext().getAssets();

        InputStreamReader inputStream = null;
        InputSource is = null;
        NodeList nodes = null;

        try {
            inputStream = new InputStreamReader(assets.open("audio-mishna.xml"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the asset could not be opened, both guards below are skipped and an empty list is
        // returned instead of null.
        if (inputStream != null) {
            is = new InputSource(inputStream);
            is.setEncoding("UTF-8");
        }

        if (is != null) {
            queryString = String.format("/doc/item[@letter='%s' and @neshama='%s']", letter, isNeshama);
            try {
                nodes = (NodeList) xPath.evaluate(queryString, is, XPathConstants.NODESET);
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < nodes.getLength(); i++) {
                // Integer.parseInt throws NumberFormatException on a db_id that is missing or not
                // numeric, and that ends the whole call.
                values.add(Integer.parseInt(((Element)nodes.item(i)).getAttribute("db_id")));
            }
            try {
                // The reader is closed only on this path, after the nodes have been read.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return values;
    }
}
