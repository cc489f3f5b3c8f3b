// Stand-in for the UMS payment SDK's helpers (the SDK is served by no registry).
package com.chinaums.pppay.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.chinaums.pppay.b.c;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Common {
    /** Whether the device has host card emulation. */
    public static boolean isSupportHCE(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    /** Whether the active network is connected; its only caller passes false, which is not read. */
    public static boolean isNetworkConnected(Context context, boolean unused) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The bound cards that the SDK's card binding stored; empty when none. */
    public static List<JSONObject> getAllBindCardInfo(Context context) {
        List<JSONObject> cards = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(c.prefs(context).getString(c.BIND_CARDS, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                cards.add(stored.getJSONObject(i));
            }
        } catch (JSONException e) {
            cards.clear();
        }
        return cards;
    }

    /** The message with that gravity (a textSize of 0 keeps the default) and one button that dismisses. */
    public static void showSingleButtonsDialog(Context context, String message, String button, int gravity,
            float textSize, boolean cancelable, DialogInterface.OnDismissListener onDismiss) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message).setPositiveButton(button, null)
                .setCancelable(cancelable).setOnDismissListener(onDismiss).show();
        TextView text = dialog.findViewById(android.R.id.message);
        text.setGravity(gravity);
        if (textSize > 0) {
            text.setTextSize(textSize);
        }
    }
}
