/*
 * start builds an explicit intent, launches it through Robolectric and waits with idle. step then
 * acts on views found by id name, by a special name or by a dialog button label, and waits again.
 * texts collects visible text for both the printed summary and the dialog-button lookup. Because
 * every action ends in idle, the app's background work and its main-thread replies have finished
 * before the next step runs or the screen is read. The other tests reuse start, step and idle for
 * the same reason.
 */
package com.pridevio.cmr_schools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The Android host's part, under Robolectric: starts the manifest's launcher activity, or -Dactivity= with the
 * string extras of -Dextras= (key=value;key=value), plays the steps of -Dinput= as a user's typing and taps, then
 * writes target/launch.png and prints what the screen shows. Steps: ID=text, click=ID|home|bar|dialog button, allow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Activity activity = start(System.getProperty("activity", ""), System.getProperty("extras", ""));
        // Steps are separated by ';', so a typed value cannot contain one; empty pieces, as from
        // an empty -Dinput, are skipped.
        for (String step : System.getProperty("input", "").split(";")) {
            if (!step.isEmpty()) {
                step(activity, step);
            }
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the decor view renders the whole window, action bar included, into a bitmap of
        // the view's current size.
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            // PNG is lossless, so the quality argument 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + shown(screen));
        // getTextOfLatestToast gives null when no toast was shown, and that prints as "null".
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest dialog, so only one that is still showing gets
        // printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shown(dialog.getWindow().getDecorView()));
        }
        // getNextStartedActivity removes the intent from the shadow's queue, so it can be read
        // only once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getAction() + " " + started.getComponent() + " "
                    + started.getData() + " " + started.getType());
        }
        System.out.println("closed: " + activity.isFinishing());
    }

    /** Starts the launcher activity (name "") or the activity of that name under the package, as Android does. */
    public static Activity start(String name, String extras) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Either way the intent names an explicit component, and the class of that component is
        // loaded below.
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, app.getPackageName() + "." + name);
        for (String extra : extras.split(";")) {
            if (!extra.isEmpty()) {
                // The limit of 2 keeps any later '=' inside the value, and commas stay too, as in
                // images=page1.png,page2.png; a piece with no '=' has no pair[1] and throws.
                String[] pair = extra.split("=", 2);
                intent.putExtra(pair[0], pair[1]);
            }
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the activity is on screen
        // before any step.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets work queued during creation, such as a first request, finish before the caller
        // looks at the screen.
        idle();
        return activity;
    }

    /** Plays one step as a user would, then lets the app run until it is idle. */
    public static void step(Activity activity, String step) throws Exception {
        // For "allow" there is no '=', so pair[1] would not exist; that is why that case is
        // matched on the whole step first.
        String[] pair = step.split("=", 2);
        if (step.equals("allow")) {
            var request = shadowOf(activity).getLastRequestedPermission();
            // The grant is recorded on the application's shadow, and a zero-filled results array
            // reports PERMISSION_GRANTED (0) for every requested permission; with no request on
            // record, request is null and this throws.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (pair[0].equals("click")) {
            // "bar" means the action bar's custom view and "home" means the first ImageButton in
            // the action bar (the up arrow); any other name is looked up as a view id.
            View view = pair[1].equals("bar") ? ((AppCompatActivity) activity).getSupportActionBar().getCustomView()
                    : pair[1].equals("home") ? upArrow(activity.findViewById(androidx.appcompat.R.id.action_bar))
                    : view(activity, pair[1]);
            // When no view has that id, the name is treated as a button label in the latest
            // dialog; if several visible texts match, the last one wins.
            if (view == null) {
                for (TextView button : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
                    if (button.getText().toString().equals(pair[1])) {
                        view = button;
                    }
                }
            }
            // performClick runs the click listener at once; the work it queues is drained by idle
            // below.
            view.performClick();
        } else if (view(activity, pair[0]) instanceof Spinner) {
            Spinner spinner = (Spinner) view(activity, pair[0]);
            for (int i = 0; i < spinner.getCount(); i++) {
                if (spinner.getItemAtPosition(i).toString().equals(pair[1])) {
                    spinner.setSelection(i);
                }
            }
        } else {
            ((TextView) view(activity, pair[0])).setText(pair[1]);
        }
        idle();
    }

    /** Runs the main looper until it and the background threads (network included) have nothing left to do. */
    public static void idle() throws InterruptedException {
        // This is the pool behind AsyncTask, which the gallery adapter and the downloader also
        // use, so its active count covers the app's network work.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The loop stops after three rounds in a row with no busy pool thread, so a reply that
        // starts further work is waited for as well; the 1000-round cap with 10 ms sleeps bounds
        // the wait at a little over 10 s.
        for (int quiet = 0, rounds = 0; quiet < 3 && rounds < 1000; rounds++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getActiveCount is only approximate, which is why a single quiet round is not
            // trusted.
            quiet = background.getActiveCount() == 0 ? quiet + 1 : 0;
            // The pause gives pool threads time to start or to post their results before the next
            // check.
            Thread.sleep(10);
        }
    }

    /**
     * Walks the tree depth first in child order and collects each TextView that isShown() reports
     * visible (buttons included); a hidden group's children fail isShown() too.
     */
    static List<TextView> texts(View view) {
        List<TextView> shown = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            shown.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return shown;
    }

    private static List<String> shown(View root) {
        List<String> shown = new ArrayList<>();
        for (TextView text : texts(root)) {
            shown.add(text.getText().toString());
        }
        return shown;
    }

    private static View view(Activity activity, String id) {
        // getIdentifier gives 0 for an unknown name, which becomes null so that a click can fall
        // back to dialog labels.
        int resId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        return resId == 0 ? null : activity.findViewById(resId);
    }

    /**
     * Returns the first ImageButton among the action bar's direct children, or null if there is
     * none.
     */
    private static View upArrow(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        return null;
    }
}
