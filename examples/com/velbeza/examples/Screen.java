/*
 * Prints each step of the example runs and, on each report, what changed on the emulated screen:
 * dialogs opened or closed, the newest toast, and activities started. It keeps static state across
 * calls: the last known showing state of every dialog, the toast count already printed, and every
 * line said. That state lets report print only changes and lets waitFor search the lines printed
 * after it began.
 */
package com.velbeza.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** What the phone's user sees, printed for the starts: log lines, dialogs, toasts and started activities. */
class Screen {
    /**
     * Keyed by identity rather than equals, so two dialogs that compare equal are still tracked
     * apart; each value records whether the dialog was showing at the last report.
     */
    private static final Map<Dialog, Boolean> dialogs = new IdentityHashMap<Dialog, Boolean>();
    /**
     * Counts the toasts already printed; ShadowToast keeps a running count, so a higher count
     * means new toasts, of which only the latest text is printed.
     */
    private static int toasts;
    private static final List<String> lines = new ArrayList<String>();

    static {
        // Sends android.util.Log output, such as Util.log lines in debug builds, to standard out
        // among the printed steps.
        ShadowLog.stream = System.out;
    }

    static void say(String line) {
        System.out.println(">> " + line);
        lines.add(line);
    }

    /** Runs what is due on the main thread, then prints what changed on the screen. */
    static void report() {
        // Runs posted main-thread tasks first, so the checks below see the dialogs and toasts
        // those tasks show.
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // put returns the previous state: null for a dialog not seen before, which is always
            // printed; a known dialog is printed only when its showing state flipped.
            Boolean wasShowing = dialogs.put(dialog, dialog.isShowing());
            if (wasShowing == null || wasShowing != dialog.isShowing()) {
                say((dialog.isShowing() ? "dialog shown: " : "dialog closed: ") + describe(dialog));
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity removes each intent it returns, so each started activity is
        // printed once.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            say("activity started: " + intent + (intent.getData() == null ? "" : " on " + intent.getData())
                    + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        }
    }

    /** Reports until the background work that the code started has shown a line with this text. */
    static void waitFor(String text) throws InterruptedException {
        // Searches only the lines said since this call began, and gives up silently after 200
        // rounds of 50 ms, about ten seconds, if the text never shows.
        for (int i = 0, from = lines.size(); i < 200 && !String.join("\n", lines.subList(from, lines.size())).contains(text); i++) {
            Thread.sleep(50);
            report();
        }
    }

    private static String describe(Dialog dialog) {
        if (dialog instanceof ProgressDialog) {
            return "progress [" + shadowOf(dialog).getTitle() + "] " + shadowOf((ProgressDialog) dialog).getMessage();
        }
        if (dialog instanceof AlertDialog) {
            String text = "[" + shadowOf((AlertDialog) dialog).getTitle() + "] " + shadowOf((AlertDialog) dialog).getMessage();
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE) {
                    text += " (" + button.getText() + ")";
                }
            }
            return text;
        }
        return dialog.getClass().getSimpleName();
    }

    /** Taps a button of the newest alert dialog. */
    static void tap(int which) {
        Button button = ShadowAlertDialog.getLatestAlertDialog().getButton(which);
        say("tap " + button.getText());
        button.performClick();
        report();
    }
}
