/*
 * Reads a text file from the app's assets and can parse it as a JSON object.
 */
package utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetJsonReader {
    /**
     * Returns null when the text is not valid JSON, for example when the asset is missing and
     * readAssetText yields an empty string.
     */
    public static JSONObject loadJsonObject(Context context, String filename) {
        String body = readAssetText(context, filename);
        if (body == null) {
            return null;
        }
        JSONObject jo = null;
        try {
            jo = new JSONObject(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * Lines are joined without separators, since readLine drops line breaks. Any read error is
     * swallowed because the return in finally wins, giving whatever text was read so far.
     */
    public static String readAssetText(Context context, String filename) {
        StringBuilder buf = new StringBuilder();
        InputStream json = null;
        try {
            json = context.getResources().getAssets().open(filename, AssetManager.ACCESS_RANDOM);
            BufferedReader in = new BufferedReader(new InputStreamReader(json));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            return buf.toString();
        } catch (Exception e) {
        } finally {
            try {
                if (json != null)
                    json.close();
                return buf.toString();
            } catch (Exception ignored) {
            }
        }
        return buf.toString();
    }
}
