package com.selnolix.globalachatgratuit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.selnolix.globalachatgratuit.activities.RegistrerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: a fresh backend replacement on 127.0.0.1 per test, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;
    protected Context context;

    @Before
    public void startBackend() {
        server = BackendServer.start(0);
        System.setProperty("gag.baseUrl", "http://127.0.0.1:" + server.getPort() + "/");
        context = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("gag_preferences", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (network answers arrive on it), at most 10 s. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that the given one started last, or null. */
    protected Intent started(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the Snackbar shown in the given window, or null. */
    protected String snackbar(View root) {
        idle();
        TextView text = (TextView) root.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Registers a phone through RegistrerActivity and confirms the code the server sent; returns the started home. */
    protected Intent register(String phone) {
        ActivityController<RegistrerActivity> controller = Robolectric.buildActivity(RegistrerActivity.class).setup();
        RegistrerActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        type(root, R.id.inputPhone, phone);
        root.findViewById(R.id.btn_valider).performClick();
        waitFor(() -> !prefs().getString("code", "").isEmpty());
        type(root, R.id.code, prefs().getString("code", ""));
        root.findViewById(R.id.btn_valider).performClick();
        waitFor(() -> activity.isFinishing());
        return started(activity);
    }
}
