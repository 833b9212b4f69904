package com.veldetro.myq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import cloudstub.CloudServer;
import cloudstub.PhoneKeyStore;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyQApplication;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.login.LoginActivity;
import com.veldetro.myq.features.splashscreen.MultiuserOnboardingActivity;
import com.veldetro.myq.features.startup.SplashActivity;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import static org.robolectric.Shadows.shadowOf;






/**
 * Plays the host's part for the tests and the start command: starts the replacement server, points the
 * app's base-URL setting at it, launches the launcher activity and follows the activities the app starts.
 */
public class AppDriver {
    public final CloudServer server;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** Intents the app has sent to other apps, in order. */
    public final List<Intent> outside = new ArrayList<>();
    /** For an activity started for a result: the activity that asked and its request code. */
    private final Map<Activity, Object[]> resultsTo = new HashMap<>();

    public AppDriver() throws Exception {
        freshProcess();
        PhoneKeyStore.install();
        server = new CloudServer(new File("stubs/seed.json"));
        String baseUrl = server.start(0);
        AppServices.getSettingsHelper().setBaseUrl(baseUrl);
        AppServices.getSettingsHelper().save();
    }

    /** The app's process-wide singletons, as class and field names. */
    private static final String[][] SINGLETONS = {
            {"com.veldetro.android.liftmaster.myq.AppServices", "instance"},
            {"com.veldetro.api.ApiClientBase", "instance"},
            {"com.veldetro.api.ApiClientFactory", "instance"},
            {"com.veldetro.api.ApiClient", "client"},
            {"com.veldetro.myq.format.NetworkHelper", "instance"},
            {"com.veldetro.myq.format.DialogHelper", "instance"},
            {"com.veldetro.myq.features.analytics.AnalyticsTracker", "instance"},
    };

    /**
     * Robolectric keeps static fields from one test to the next, so the app's singletons would still
     * hold the previous test's application, session and API mode; a test starts like a new process:
     * the singletons are cleared and the application Robolectric has just created starts again.
     */
    private static void freshProcess() throws Exception {
        // As on a device, a spinner or gallery tells its listener of a new selection after layout,
        // and not when the selection doesn't change.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        MyQApplication app = (MyQApplication) RuntimeEnvironment.getApplication();
        if (!AppServices.isInitialized() || AppServices.getApplication() != app) {
            restartApplication(app);
        }
    }

    /** The system ends the app's process: its activities and memory go, what it saved stays. */
    public void newProcess() throws Exception {
        while (!controllers.isEmpty()) {
            finish(controllers.remove(controllers.size() - 1));
        }
        restartApplication((MyQApplication) RuntimeEnvironment.getApplication());
    }

    private static void restartApplication(MyQApplication app) throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        app.onCreate();
    }

    /** Starts the launcher activity as the launcher does. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return start(SplashActivity.class, intent);
    }

    /** Opens a link (registration, invitation, e-mail confirmation) as the browser does: the launcher activity takes it. */
    public Activity open(Uri link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)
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
                    // a singleTop activity stays and hears of the intent in onNewIntent, as on a device
                    boolean singleTop = isSingleTop(type, intent);
                    boolean top = i == controllers.size() - 1;
                    while (controllers.size() > (singleTop ? i + 1 : i)) {
                        finish(controllers.remove(controllers.size() - 1));
                    }
                    if (singleTop) {
                        @SuppressWarnings("unchecked")
                        ActivityController<T> kept = (ActivityController<T>) controllers.get(i);
                        if (top) {
                            kept.pause();
                        } else {
                            kept.restart();
                        }
                        kept.newIntent(intent);
                        kept.resume();
                        return kept.get();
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

    private static boolean isSingleTop(Class<? extends Activity> type, Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            return true;
        }
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                    new android.content.ComponentName(RuntimeEnvironment.getApplication(), type), 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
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
                    // for another app (a browser, the store, the Nest app): kept for the test to read
                    outside.add(next);
                    continue;
                }
                Activity caller = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1).get();
                ShadowActivity.IntentForResult forResult = caller == null ? null
                        : shadowOf(caller).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent == next) {
                    shadowOf(caller).getNextStartedActivityForResult();
                } else {
                    forResult = null;
                }
                try {
                    Activity started = start((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
                    if (forResult != null) {
                        resultsTo.put(started, new Object[]{caller, forResult.requestCode});
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (int i = controllers.size() - 1; i >= 0; i--) {
                if (controllers.get(i).get().isFinishing() || controllers.get(i).get().isDestroyed()) {
                    boolean top = i == controllers.size() - 1;
                    Activity done = controllers.get(i).get();
                    finish(controllers.remove(i));
                    if (top && !controllers.isEmpty()) {
                        controllers.get(controllers.size() - 1).restart();
                    }
                    // the activity that started it for a result hears of it after onStart and before
                    // onResume, as on a device
                    Object[] request = resultsTo.remove(done);
                    if (request != null && !((Activity) request[0]).isDestroyed()) {
                        shadowOf((Activity) request[0]).callOnActivityResult((Integer) request[1],
                                shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    }
                    if (top && !controllers.isEmpty()) {
                        controllers.get(controllers.size() - 1).resume();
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

    /** Chooses an item of the options menu of the screen in front. */
    public void menu(int itemId) {
        shadowOf(current()).clickMenuItem(itemId);
    }

    /** Taps the home screen's drawer entry with the given tag. */
    public void drawer(String tag) {
        ListView list = (ListView) current().findViewById(R.id.list_hometabs_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (tag.equals(row.getTag())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("No drawer entry " + tag + " on " + describe());
    }

    /** Opens Device Management once the home screen has loaded the devices, which that screen draws from. */
    public void manageDevices() throws Exception {
        waitFor("the device list", () -> !AppServices.getDeviceManager().getGateways().isEmpty(), 15000);
        drawer("manage_devices");
    }

    /**
     * The alert dialog showing now, or null. A progress dialog (an AlertDialog too) is not one: it
     * shows while a request runs and has no button to answer.
     */
    public AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog) ? d : null;
    }

    /** The message of the alert dialog showing now ("" when none shows). */
    public String dialogText() {
        AlertDialog d = dialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE...) of the alert dialog showing now. */
    public void answer(int which) throws Exception {
        waitFor("a dialog", () -> dialog() != null, 15000);
        AlertDialog d = dialog();
        d.getButton(which).performClick();
        run(100);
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

    private long lastStep = System.currentTimeMillis();

    /**
     * Moves the app's clock on by the real time since the last step (at most half a second), so that
     * its delayed tasks run on time however slowly the host runs, and runs what is due.
     */
    private void step() {
        long now = System.currentTimeMillis();
        ShadowLooper.idleMainLooper(Math.max(1, Math.min(now - lastStep, 500)), TimeUnit.MILLISECONDS);
        lastStep = now;
    }

    /** Runs the main looper until the condition holds (the app's requests answer on it). */
    public void waitFor(String what, Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            current();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting for " + what + "; screen: " + describe() + "\n  dialog " + dialogText());
    }

    /** Lets the app run for a while. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            current();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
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

    /** Long-presses a list row and chooses an item of the context menu that Android shows for it. */
    public void contextMenu(ListView list, int position, int itemId) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null || !row.performLongClick()) {
            throw new AssertionError("No context menu for row " + position + " on " + describe());
        }
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getItemIdAtPosition(i));
                run(100);
                return;
            }
        }
        throw new AssertionError("No context menu item " + itemId + " on " + describe());
    }

    /** The position of the list's row that shows the text. */
    public int row(ListView list, String shown) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            if (texts.contains(shown)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("No row showing " + shown + " on " + describe());
    }

    /** The shown text view of the screen in front that reads exactly this text, or null. */
    public TextView findText(String text) {
        return findText(current().getWindow().getDecorView(), text);
    }

    private static TextView findText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Touches a view with a finger (down, then up) for views that read touches rather than clicks. */
    public void touch(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        run(500);
    }

    /** The title and message of the dialog showing, or null when none shows. */
    public String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of the alert dialog showing now. */
    public void answerDialog(int which) {
        android.app.AlertDialog d = dialog();
        if (d == null) {
            throw new AssertionError("No dialog on " + describe());
        }
        d.getButton(which).performClick();
    }

    /** Long-presses a view registered for a context menu and picks the item (with the menu info a list gives). */
    public void contextMenu(View row, int itemId, final android.view.ContextMenu.ContextMenuInfo info) {
        Activity a = current();
        row.createContextMenu(new com.android.internal.view.menu.ContextMenuBuilder(a));
        a.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, new org.robolectric.fakes.RoboMenuItem(itemId) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** Opens a link given as text. */
    public Activity open(String link) {
        return open(Uri.parse(link));
    }

    /** The message of the alert dialog showing now, or null. */
    public String dialogMessage() {
        AlertDialog d = dialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Presses Back on the screen in front. */
    public void back() {
        current().onBackPressed();
    }

    /** The texts a view and its children show. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collectTexts(v, out);
        return out;
    }

    public void close() {
        server.stop();
    }
}
