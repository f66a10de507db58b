/*
 * Acts as the device around the app in a Robolectric run: prepare resets storage and all shared
 * static state, storage and press turn words into storage events and clicks, and run steps the
 * main looper one task at a time. After every step, startStarted turns the services and activities
 * the app asked for into live controllers kept in the static fields, and show prints any new toast
 * or any change in the text of the showing dialogs. Everything is static and shared with JobsTest
 * and RulesTest, so prepare must come first in each test or run. Output appears only once printing
 * is set, which start does right after prepare.
 */
package com.gardenor.externalpackageinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import device.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the app under Robolectric. It does the device's part and prints what a user sees:
 * points the stand-in storage at -Dstorage (NAND is DIR/nand, SD card DIR/sdcard, their APK
 * folders DIR/nand/APK and DIR/sdcard/APK), mounts both, sends BOOT_COMPLETED and MEDIA_MOUNTED,
 * creates each service and activity that the app starts, and runs the main looper. Each word of
 * -Dpress presses the button of that name on the dialog that shows (install, cancel, ok), or is a
 * storage event (mount-sd, unmount-nand, eject-sd, ...). The tests use its helpers too.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStart {
    /**
     * The one scan service: created on the first start request and reused for every later one, so
     * its onCreate runs once per test.
     */
    static ServiceController<CWScanService> service;
    /**
     * The activity now shown, or null once closed; a new start request finishes the old one before
     * building its own.
     */
    static ActivityController<CWInstallDialog> activity;
    /**
     * Set only by start, so tests that use these helpers print nothing.
     */
    static boolean printing;
    /**
     * Text last printed for the dialogs, so show prints only changes; empty means no dialog shows.
     */
    static String screen;
    /**
     * Toasts already printed, compared with the shadow's running total so that only new ones
     * print.
     */
    static int toasts;
    /**
     * Counts start requests; each startCommand gets the next id, from 1. Prepare does not reset
     * it.
     */
    static int startId;

    @Test
    public void start() throws ReflectiveOperationException {
        // Without -Dstorage the property is null and the File constructor throws
        // NullPointerException.
        prepare(new File(System.getProperty("storage")));
        printing = true;
        say("> " + Intent.ACTION_BOOT_COMPLETED);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot broadcast's work run out before any storage mounts.
        run(() -> false);
        storage("mount-nand");
        storage("mount-sd");
        run(() -> false);
        // An empty -Dpress splits to one empty word, which the isEmpty check skips; the first
        // button that never shows stops the rest.
        for (String word : System.getProperty("press", "").split(",")) {
            if (!word.isEmpty() && !press(word)) {
                say("no button " + word + " shows");
                break;
            }
        }
        // Lets whatever the last word set going run to its end.
        run(() -> false);
    }

    /**
     * Does one word of press: a storage event at once, a button once a dialog shows it. Then runs
     * until the showing dialogs change. False when no dialog shows that button.
     */
    static boolean press(String word) {
        // Any word with a hyphen is taken as a storage event, such as mount-sd.
        boolean event = word.contains("-");
        if (!event) {
            // Runs until the button shows or nothing is scheduled, so a dialog still to come can
            // appear first.
            run(() -> button(word) != null);
            // Checked again because run also stops when the queue empties without the button.
            if (button(word) == null) {
                return false;
            }
        }
        // Taken before acting so the run below stops at any change in the set of showing dialogs,
        // such as the list giving way to the progress dialog.
        List<Dialog> before = showing();
        if (event) {
            storage(word);
        } else {
            say("> press " + word);
            button(word).performClick();
        }
        // When nothing changes, the run ends once no task is left.
        run(() -> !showing().equals(before));
        return true;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the storage root at dir, creates and mounts NAND and SD card, as a fresh boot. */
    static void prepare(File dir) throws ReflectiveOperationException {
        // Robolectric registers a manifest receiver under its actions alone; the device matches each
        // of its intent-filters, data scheme included.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            // Removed first so each receiver ends up registered once per manifest filter, not also
            // under its action-only registration.
            app().unregisterReceiver(wrapper.broadcastReceiver);
            for (IntentFilter filter : shadowOf(app().getPackageManager()).getIntentFiltersForReceiver(
                    new ComponentName(app(), wrapper.broadcastReceiver.getClass()))) {
                app().registerReceiver(wrapper.broadcastReceiver, filter);
            }
        }
        // Must precede the Environment calls below, which build both folders from this root.
        ShadowEnvironment.setStorageDirectory(dir.toPath());
        for (File storage : new File[] {Environment.getNandStorageDirectory(), Environment.getSdcardStorageDirectory()}) {
            storage.mkdirs();
            ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        }
        // Static state outlives a test within one JVM, so every field is put back to its start
        // value here.
        service = null;
        activity = null;
        printing = false;
        screen = "";
        toasts = 0;
        CWInstallDialog.installing = false;
        // Written through reflection because the field is not accessible from here; the null
        // target in set works only because the field is static.
        Field serviceStarted = CWInitReceiver.class.getDeclaredField("serviceStarted");
        serviceStarted.setAccessible(true);
        serviceStarted.set(null, false);
    }

    /** A storage event as the device sends it: the state changes, then the broadcast goes out. */
    static void storage(String word) {
        // Expects kind-storage: eject-sd gives [eject, sd]; a word with no hyphen makes parts[1]
        // throw ArrayIndexOutOfBoundsException.
        String[] parts = word.split("-");
        // Any storage name other than nand picks the SD card.
        File dir = parts[1].equals("nand") ? Environment.getNandStorageDirectory() : Environment.getSdcardStorageDirectory();
        // A kind other than mount or unmount, such as eject or bad, counts as removal.
        String action = Intent.ACTION_MEDIA_EJECT;
        String state = Environment.MEDIA_REMOVED;
        if (parts[0].equals("mount")) {
            action = Intent.ACTION_MEDIA_MOUNTED;
            state = Environment.MEDIA_MOUNTED;
        } else if (parts[0].equals("unmount")) {
            action = Intent.ACTION_MEDIA_UNMOUNTED;
            state = Environment.MEDIA_UNMOUNTED;
        }
        // The state changes first so receivers reading it during the broadcast see the new value.
        ShadowEnvironment.setExternalStorageState(dir, state);
        say("> " + action + " " + Uri.fromFile(dir));
        app().sendBroadcast(new Intent(action, Uri.fromFile(dir)));
    }

    /** Runs the main looper task by task, doing the device's part after each, until told to stop. */
    static void run(BooleanSupplier until) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            startStarted();
            show();
            // A zero next task time means the queue is empty; until is checked after the device's
            // part so it can see a service or activity just created.
            if (until.getAsBoolean() || looper.getNextScheduledTaskTime().isZero()) {
                return;
            }
            // Exactly one task, so components and screen changes are noticed between tasks.
            looper.runOneTask();
        }
    }

    /** Creates what the app started (Robolectric only records it) and closes a finishing activity. */
    static void startStarted() {
        Intent intent;
        // Drains every start request Robolectric recorded since the last step.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Later requests reach the existing service as further starts, as with a running
            // service.
            if (service == null) {
                service = Robolectric.buildService(CWScanService.class, intent).create();
            }
            // startId is pre-incremented, so the first start gets id 1, the next 2.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            // A second activity request replaces the current one, which is finished and taken down
            // first.
            if (activity != null) {
                activity.get().finish();
                close();
            }
            // Built from the parceled copy so extras arrive read back from a parcel, not as the
            // sender's objects.
            activity = Robolectric.buildActivity(CWInstallDialog.class, delivered(intent)).create().start().resume();
        }
        // An activity that called finish itself is taken down here; Robolectric does not destroy
        // it on its own.
        if (activity != null && activity.get().isFinishing()) {
            close();
            say("activity finished");
        }
    }

    static void close() {
        // Runs pause, stop and destroy in that order; activity must be non-null.
        activity.pause().stop().destroy();
        activity = null;
    }

    /** The intent as the activity receives it on the device: written to a parcel and read back. */
    static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    static List<Dialog> showing() {
        List<Dialog> dialogs = new ArrayList<>();
        // The shadow lists every dialog ever shown, dismissed ones too, hence the isShowing
        // filter.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    /** The buttons that a dialog shows, positive first. */
    static List<Button> buttons(Dialog dialog) {
        List<Button> buttons = new ArrayList<>();
        // BUTTON_POSITIVE is -1, BUTTON_NEGATIVE -2, BUTTON_NEUTRAL -3, so counting down visits
        // positive, negative, neutral.
        for (int which = AlertDialog.BUTTON_POSITIVE; which >= AlertDialog.BUTTON_NEUTRAL; which--) {
            // The cast assumes every showing dialog is an AlertDialog; any other Dialog throws
            // ClassCastException.
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    static Button button(String word) {
        for (Dialog dialog : showing()) {
            for (Button button : buttons(dialog)) {
                // Case is ignored, so the word install matches a button labelled Install; the
                // first match across dialogs wins.
                if (button.getText().toString().equalsIgnoreCase(word)) {
                    return button;
                }
            }
        }
        return null;
    }

    /** The showing dialogs as text: title, the visible lines and progress of the view, buttons. */
    static String screen() {
        StringBuilder text = new StringBuilder();
        for (Dialog dialog : showing()) {
            text.append("== ").append(shadowOf((AlertDialog) dialog).getTitle()).append('\n');
            describe(shadowOf((AlertDialog) dialog).getView(), text);
            for (Button button : buttons(dialog)) {
                text.append(" [").append(button.getText()).append(']');
            }
            text.append('\n');
        }
        return text.toString();
    }

    static void describe(View view, StringBuilder text) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is tested first, so a Button, being a TextView, prints its text rather than
        // being walked.
        if (view instanceof TextView) {
            text.append("   ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            text.append("   progress ").append(bar.getProgress()).append('/').append(bar.getMax()).append('\n');
        } else if (view instanceof ViewGroup) {
            // Only a group with an id gets a heading, its resource entry name, as in nand_list: on
            // the package list.
            if (view.getId() != View.NO_ID) {
                text.append("  ").append(view.getResources().getResourceEntryName(view.getId())).append(":\n");
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    static void show() {
        // The count only grows, so a larger total means new toasts; only the latest text prints,
        // so two toasts in one step print one line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        String now = screen();
        // Printing only changes keeps one line per visible change, not one per task.
        if (!now.equals(screen)) {
            screen = now;
            say(now.isEmpty() ? "(no dialog)" : now.trim());
        }
    }

    static void say(String line) {
        if (printing) {
            System.out.println(line);
        }
    }
}
