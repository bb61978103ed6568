/*
 * Shows user messages as an OK dialog or a short toast; showError picks the toast text from a JSON
 * response.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class UiUtils {

    /**
     * The context must be an Activity and null is ignored. The dialog is built on the UI thread,
     * so callers may be on any thread. A BadTokenException, raised when the window is gone, is
     * caught and printed.
     */
    public static void showDialog(final Context context, final String message){
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                .setMessage(message)
                                .setPositiveButton(
                                        android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }
                                );
                        builder.show();
                    }catch(WindowManager.BadTokenException ex){
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The "message" field is shown when present; a missing one gives "Unknown error.", and a null
     * response shows "Loading...".
     */
    public static void showError(Context context, JSONObject response){
        String error = "Loading...";
        if (response != null) {
            Log.e("Error", "Error " + response.toString());

            try {
                String errorDetail = response.getString("message");
                showToast(context, errorDetail);
                return;

            } catch (JSONException e1) {
                e1.printStackTrace();
                error = "Unknown error.";
            }
        }
        showToast(context, error);
    }

    /**
     * Any exception from the toast, such as one from a thread without a Looper, is caught and
     * printed.
     */
    public static void showToast(Context context, String message){
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }


}
