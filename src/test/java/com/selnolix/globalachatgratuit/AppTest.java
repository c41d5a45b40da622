package com.selnolix.globalachatgratuit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.selnolix.globalachatgratuit.models.Commerce;
import com.selnolix.globalachatgratuit.models.Transaction;
import com.selnolix.globalachatgratuit.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: a fresh backend replacement on 127.0.0.1 per test, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The admin phone: the backend replacement's default `gag.admins`. */
    protected static final String ADMIN = "770000000";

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
    protected static void waitFor(BooleanSupplier condition) {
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

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the requests still under way be answered, for half a second (when nothing on screen tells). */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Lays a list out and returns the row at that position, or null while it has none. */
    protected static View row(RecyclerView list, int position) {
        if (list.getAdapter() == null || list.getAdapter().getItemCount() <= position)
            return null;
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row shown at one position, bound to the item at another, as the list reuses a row that scrolls out for one that scrolls in. */
    protected static View reused(RecyclerView list, int from, int to) {
        waitFor(() -> row(list, Math.max(from, to)) != null);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(from);
        list.getAdapter().bindViewHolder(holder, to);
        return holder.itemView;
    }

    /** A tap on a pending row opens exactly one dialog, however often the list has reloaded. */
    protected static void oneDialogForATap(RecyclerView list, int position) {
        int shown = ShadowDialog.getShownDialogs().size();
        tap(list, position);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    /** The drawable resource that an image view shows, or 0 when it shows none from the app's resources. */
    protected static int image(View row, int id) {
        Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** A single tap on a row, as the app's RecyclerItemClickListener reads it. */
    protected static void tap(RecyclerView list, int position) {
        waitFor(() -> row(list, position) != null);
        View row = row(list, position);
        float x = (row.getLeft() + row.getRight()) / 2f, y = (row.getTop() + row.getBottom()) / 2f;
        // Fixed times: never within a double tap of the previous tap
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The window of the dialog shown last. */
    protected static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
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

    /** Runs a backend call from the test thread (setup that another job's test covers), expecting 206. */
    protected static <T> T call(Call<T> call) {
        try {
            Response<T> response = call.execute();
            assertEquals(206, response.code());
            return response.body();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A small upload as the photo pickers send it, and the name part that goes with it. */
    protected static MultipartBody.Part photo() {
        return MultipartBody.Part.createFormData("photo", "photo.png", RequestBody.create(MediaType.parse("image/png"), new byte[]{1, 2, 3}));
    }

    protected static RequestBody file(String name) {
        return RequestBody.create(MediaType.parse("text/plain"), name);
    }

    protected static GagService api() {
        return Utils.retrofitBuilder();
    }

    /** Starts the app as the launcher does and returns the screen that OnboardingActivity opened. */
    protected Intent launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        String name = context.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        try {
            return started(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens the screen that an intent names, as the system would. */
    protected static Activity open(Intent intent) {
        return screen(intent).get();
    }

    protected static ActivityController<? extends Activity> screen(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens the screen that an intent names and turns the device; returns the fragments then in its mainframe. */
    protected static long turned(Intent intent) {
        FragmentActivity turned = (FragmentActivity) screen(intent).recreate().get();
        return turned.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.mainframe).count();
    }

    /** Dates every sale on the backend back to the given time, so that a transfer's period has distinct ends (it stamps minutes). */
    @SuppressWarnings("unchecked")
    protected void madeOn(String date) {
        try {
            Field field = BackendServer.class.getDeclaredField("transactions");
            field.setAccessible(true);
            for (Transaction t : (List<Transaction>) field.get(server))
                t.setDateCreated(date);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers and confirms the admin phone named by the backend's setting; returns the admin home's intent. */
    protected Intent registerAdmin() {
        return register(ADMIN);
    }

    /** A merchant as the admin creates it (the admin's own test goes through the screen). */
    protected Commerce createMerchant(String phone, String nom, String categorie, float tauxMin, float tauxMax) {
        return call(api().addEntreprise(phone, nom, "Cotonou", categorie, tauxMin, tauxMax));
    }

    /** From the start, registers a phone on the registration screen and confirms the code the server sent; returns the started home. */
    protected Intent register(String phone) {
        Activity activity = open(launch());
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
