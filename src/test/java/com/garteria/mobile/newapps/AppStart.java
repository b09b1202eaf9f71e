/*
 * Drives the app from a launcher intent to the login screen and writes the visible text of that
 * screen, then of the dialog its picker button opens, to standard output. start relies on two
 * AppTestBase helpers: waitForStarted catches the landing screen's hand-over intent, and waitUntil
 * runs the main looper until the login screen has its info text. print walks a view tree depth
 * first and prints one line per text or list row.
 */
package com.garteria.mobile.newapps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garteria.mobile.newapps.landing.LandingActivity;
import com.garteria.mobile.newapps.member.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rocks.wildmud.android.libs.WJSON;

/**
 * Starts the app as its host does: the launcher activity, against the stub server, then prints
 * what the screen it reaches shows, with the community picker open. Not run as a test: the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestBase {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity landing = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
        Intent next = waitForStarted(landing, LoginActivity.class);
        // Robolectric only records the landing screen's startActivity call and does not run it, so
        // the login screen is built here from the caught intent.
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        TextView message = login.findViewById(R.id.btn_other_info);
        // An empty info text is taken to mean config has not yet loaded, as in LoginActivityTest's
        // open, so the picker is opened only once it has text.
        waitUntil(() -> message.getText().length() > 0);
        login.findViewById(R.id.btn_case).performClick();
        System.out.println("== LoginActivity");
        print(login.getWindow().getDecorView());
        Dialog picker = ShadowDialog.getLatestDialog();
        // The heading prints the dialog's superclass simple name, not the dialog's own class name.
        System.out.println("== " + picker.getClass().getSuperclass().getSimpleName());
        print(picker.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view, INVISIBLE or GONE, is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // AdapterView is tested before ViewGroup because it is one. Its rows are read from the
        // adapter rather than from laid-out children, so rows that are scrolled off still print. A
        // WJSON row prints its ac_name and any other item prints its toString.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                System.out.println("  - " + (item instanceof WJSON ? ((WJSON) item).string("ac_name") : item));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so an input box prints its prompt. A view
            // with neither text nor hint prints nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
    }
}
