package com.veldetro.myq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyQApplication;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.login.LoginActivity;
import com.veldetro.myq.features.splashscreen.MultiuserOnboardingActivity;
import com.veldetro.myq.features.startup.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cloudstub.CloudServer;

/**
 * Plays the host's part for the tests and the start command: starts the replacement server, points the
 * app's base-URL setting at it, launches the launcher activity and follows the activities the app starts.
 */
public class AppDriver {
    public final CloudServer server;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** Intents the app started for other apps (no component of its own: share sheets, links, other apps). */
    public final List<Intent> outside = new ArrayList<>();

    public AppDriver() throws Exception {
        // spinners and galleries report a selection only when it changes, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // each test's application starts as in a new process: the registry a previous test's
        // application made in this class loader gives way to this one's
        MyQApplication application = (MyQApplication) RuntimeEnvironment.getApplication();
        if (AppServices.isInitialized() && AppServices.getApplication() != application) {
            java.lang.reflect.Field registry = AppServices.class.getDeclaredField("instance");
            registry.setAccessible(true);
            registry.set(null, null);
            AppServices.initialize(application);
            application.getSessionHelper().load();
        }
        server = new CloudServer(new File("stubs/seed.json"));
        String baseUrl = server.start(0);
        AppServices.getSettingsHelper().setBaseUrl(baseUrl);
        AppServices.getSettingsHelper().save();
    }

    /** Starts the launcher activity as the launcher does. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return start(SplashActivity.class, intent);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!controllers.isEmpty()) {
                finish(controllers.remove(controllers.size() - 1));
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = controllers.size() - 1; i >= 0; i--) {
                if (type.isInstance(controllers.get(i).get())) {
                    while (controllers.size() > i) {
                        finish(controllers.remove(controllers.size() - 1));
                    }
                    break;
                }
            }
        }
        if (!controllers.isEmpty()) {
            ActivityController<? extends Activity> below = controllers.get(controllers.size() - 1);
            if (!below.get().isFinishing()) {
                below.pause().stop();
            }
        }
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        // kept from the start, so an activity whose start-up fails stays in front as on a device
        controllers.add(c);
        c.setup();
        return c.get();
    }

    private static void finish(ActivityController<? extends Activity> c) {
        if (!c.get().isDestroyed()) {
            c.pause().stop().destroy();
        }
    }

    /** The activity in front, after following every activity the app has started or finished since. */
    @SuppressWarnings("unchecked")
    public Activity current() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null || !next.getComponent().getPackageName()
                        .equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    outside.add(next);
                    continue;
                }
                try {
                    start((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (int i = controllers.size() - 1; i >= 0; i--) {
                if (controllers.get(i).get().isFinishing() || controllers.get(i).get().isDestroyed()) {
                    boolean top = i == controllers.size() - 1;
                    finish(controllers.remove(i));
                    if (top && !controllers.isEmpty()) {
                        controllers.get(controllers.size() - 1).restart().resume();
                    }
                    changed = true;
                    break;
                }
            }
        }
        return controllers.isEmpty() ? null : controllers.get(controllers.size() - 1).get();
    }

    /** Types into a field of the screen in front. */
    public void type(int id, String text) {
        ((EditText) current().findViewById(id)).setText(text);
    }

    /** Taps a view of the screen in front. */
    public void tap(int id) {
        View v = current().findViewById(id);
        if (v == null) {
            throw new AssertionError("No view " + id + " on " + describe());
        }
        v.performClick();
    }

    /** Taps the home screen's drawer entry of the given tag ("history", "partners", ...). */
    public void openDrawer(String tag) {
        android.widget.ListView list = (android.widget.ListView) current().findViewById(R.id.list_hometabs_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (tag.equals(row.getTag())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("No drawer entry " + tag + " on " + describe());
    }

    /** Taps an options-menu item of the screen in front. */
    public void tapMenu(int id) {
        if (!shadowOf(current()).clickMenuItem(id)) {
            throw new AssertionError("Menu item " + id + " not handled on " + describe());
        }
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog shown. */
    public void answerDialog(int which) {
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) {
            throw new AssertionError("No dialog on " + describe());
        }
        d.getButton(which).performClick();
    }

    /** Signs in on the login screen and goes past the multi-user prompt to the home screen. */
    public HomeTabsActivity signIn(String email, String password) throws Exception {
        waitForActivity(LoginActivity.class, 15000);
        type(R.id.username, email);
        type(R.id.password, password);
        tap(R.id.login_button);
        waitFor("the home screen", () -> current() instanceof HomeTabsActivity
                || current() instanceof MultiuserOnboardingActivity, 15000);
        if (current() instanceof MultiuserOnboardingActivity) {
            waitFor("the multi-user prompt", () -> current().findViewById(R.id.button_mu_onboarding_remind_me) != null, 5000);
            tap(R.id.button_mu_onboarding_remind_me);
        }
        return waitForActivity(HomeTabsActivity.class, 15000);
    }

    /** Runs the main looper until the condition holds (the app's requests answer on it). */
    public void waitFor(String what, Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // the app's clock moves with the real one, so its delayed tasks run on time
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            current();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting for " + what + "; screen: " + describe());
    }

    /** Lets the app run for a while. */
    public void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            current();
            Thread.sleep(20);
        }
    }

    /** Waits until an activity of the given type is in front. */
    public <T extends Activity> T waitForActivity(final Class<T> type, long timeoutMillis) throws Exception {
        waitFor(type.getSimpleName(), () -> type.isInstance(current()), timeoutMillis);
        return type.cast(current());
    }

    /** The activity, its fragments and the texts shown. */
    public String describe() {
        Activity a = current();
        StringBuilder sb = new StringBuilder(a == null ? "no activity" : a.getClass().getName());
        if (a instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (f != null && f.isVisible()) {
                    sb.append("\n  fragment ").append(f.getClass().getName());
                }
            }
        }
        if (a != null) {
            List<String> texts = new ArrayList<>();
            collectTexts(a.getWindow().getDecorView(), texts);
            sb.append("\n  texts ").append(texts);
        }
        return sb.toString();
    }

    /** The texts a view shows, itself and its children. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collectTexts(v, out);
        return out;
    }

    private static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    public void close() {
        server.stop();
    }
}
