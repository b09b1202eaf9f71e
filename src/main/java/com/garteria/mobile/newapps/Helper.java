package com.garteria.mobile.newapps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;
import rocks.wildmud.android.libs.WJSON;

/**
 * App-wide state and small UI helpers. Member and Config state is kept in one SharedPreferences
 * file.
 */
public class Helper {

    private static final String PREFS = "helper";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The signed-in member: the profile JSON from login/config, the access token, and the account
     * and case last used, which outlive the session to pre-fill the login screen.
     */
    public static class Member {
        private static final String PROFILE = "member_profile";
        private static final String TOKEN = "member_token";
        private static final String ACCOUNT = "member_account";
        private static final String CASEID = "member_caseid";

        /**
         * The stored profile, or null when none is kept.
         */
        public static WJSON profile(Context context) {
            String profile = prefs(context).getString(PROFILE, null);
            return (profile == null) ? null : new WJSON(profile);
        }

        public static void keep_profile(Context context, String profile) {
            prefs(context).edit().putString(PROFILE, profile).apply();
        }

        /**
         * The access token, or null when none is kept.
         */
        public static String token(Context context) {
            return prefs(context).getString(TOKEN, null);
        }

        public static void keep_token_alive(Context context, String token) {
            prefs(context).edit().putString(TOKEN, token).apply();
        }

        public static boolean is_login(Context context) {
            return token(context) != null;
        }

        /**
         * True when the profile's user.house_closing is 1; false with no profile.
         */
        public static boolean is_closing(Context context) {
            WJSON user = user(context);
            return user != null && user.integer("house_closing") == 1;
        }

        /**
         * True when the profile's user.new_payment_route is 1; false with no profile.
         */
        public static boolean is_new_payment_route(Context context) {
            WJSON user = user(context);
            return user != null && user.integer("new_payment_route") == 1;
        }

        /**
         * The profile's user.case_name; "" with no profile.
         */
        public static String case_name(Context context) {
            WJSON user = user(context);
            return (user == null) ? "" : user.string("case_name");
        }

        public static String get_account(Context context) {
            return prefs(context).getString(ACCOUNT, null);
        }

        public static void keep_account(Context context, String account) {
            prefs(context).edit().putString(ACCOUNT, account).apply();
        }

        public static String get_caseid(Context context) {
            return prefs(context).getString(CASEID, null);
        }

        public static void keep_caseid(Context context, String caseid) {
            prefs(context).edit().putString(CASEID, caseid).apply();
        }

        /**
         * Drops the session (profile and token). Account and case stay.
         */
        public static void clean(Context context) {
            prefs(context).edit().remove(PROFILE).remove(TOKEN).apply();
        }

        private static WJSON user(Context context) {
            WJSON profile = profile(context);
            return (profile == null) ? null : profile.object("user");
        }
    }

    public static class Config {
        private static final String EBOOK_URL = "config_ebook_url";

        /**
         * Logs the event named category with its action.
         */
        public static void firebase_logger(Context context, String category, String action) {
            Bundle params = new Bundle();
            params.putString("action", action);
            FirebaseAnalytics.getInstance(context).logEvent(category, params);
        }

        public static void firebase_logger(Context context, String category, String action, String label) {
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("label", label);
            FirebaseAnalytics.getInstance(context).logEvent(category, params);
        }

        public static void firebase_logger(Context context, String category, String action, String label, String value) {
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("label", label);
            params.putString("value", value);
            FirebaseAnalytics.getInstance(context).logEvent(category, params);
        }

        /**
         * Logs the event named category with its action and every entry of extras.
         */
        public static void firebase_logger(Context context, String category, String action, HashMap<String, String> extras) {
            Bundle params = new Bundle();
            params.putString("action", action);
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                params.putString(extra.getKey(), extra.getValue());
            }
            FirebaseAnalytics.getInstance(context).logEvent(category, params);
        }

        public static void keep_ebook_url(Context context, String url) {
            prefs(context).edit().putString(EBOOK_URL, url).apply();
        }

        public static String get_ebook_url(Context context) {
            return prefs(context).getString(EBOOK_URL, null);
        }
    }

    /**
     * A toast showing text in the app's toast layout; the caller shows it.
     */
    public static Toast show_ftv_toast(Context context, String text, int duration) {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
        TextView message = (TextView) view.findViewById(R.id.toast_message);
        message.setText(text);

        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }

    public static void hide_keyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * A 512x512 black-on-white QR code of text, or null when it cannot be encoded.
     */
    public static Bitmap qrCode(String text) {
        int size = 512;
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }

        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        return bitmap;
    }

    /**
     * Shows count on the launcher icon's badge.
     */
    public static void setBadgeCount(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    public static void clearBadgeCount(Context context) {
        ShortcutBadger.removeCount(context);
    }
}
