/*
 * For every MAIN/LAUNCHER activity the package manager resolves for this package, the test builds
 * the screen with setup() and runs the services it starts until its RecyclerView has items. It
 * then gathers visible texts, prints them, saves a PNG and checks for the first title of the
 * "<SimpleName>_track_titles" array. The real-binding property is set before each test and cleared
 * after it. services and startId persist across all screens in the loop, so a service started by
 * one screen is reused by the next.
 */
package com.zenvetec.musicedcosta;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts each MAIN/LAUNCHER activity of the manifest as the launcher
 * does, runs the services it starts, prints its title and the texts on screen, and writes a
 * screenshot to target/NAME.png. Each screen must list the first track of its sample data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, kept across every screen; startId keeps counting
     * across all of them.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    // Binding reaches the real service, as on a device
    @Before
    public void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void restoreBinding() {
        // Cleared after each test, so other test classes get Robolectric's default binding.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void launcherStartsEachScreenWithItsTracks() throws Exception {
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        assertFalse(entries.isEmpty());
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            // NEW_TASK is added, as for a start from the home screen.
            Intent intent = new Intent(main).setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            // The try-with-resources closes each screen's controller before the next screen is
            // built.
            try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup()) {
                Activity activity = controller.get();
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                // An expandable list arrives from its playlist manager's worker thread
                for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
                    runStartedServices();
                    Thread.sleep(50);
                }
                // 100 ms more on the main looper lets posted layout and binding finish before the
                // texts are read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

                View screen = activity.getWindow().getDecorView();
                List<String> texts = new ArrayList<>();
                collectTexts(screen, texts);
                System.out.println(activity.getTitle() + ": " + String.join(" | ", texts));
                writeScreenshot(screen, new File("target", type.getSimpleName() + ".png"));

                Resources res = app.getResources();
                // Array name built from the class name, e.g. class Foo gives "Foo_track_titles"; a
                // missing array gives id 0, and getStringArray then throws.
                String[] titles = res.getStringArray(res.getIdentifier(type.getSimpleName() + "_track_titles", "array", app.getPackageName()));
                assertTrue(name + " lists " + titles[0], texts.contains(titles[0]));
            }
        }
    }

    // As the system does: the first start creates the service, later ones reach the same instance.
    // Robolectric also lists each bindService as a start: the two services that the screens bind
    // are left to their bound instances.
    private void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName())) continue;
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // Each start gets the next start id, so the service sees 1, 2, 3 and so on across all
            // screens.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false for a hidden view or one under a hidden ancestor, so the whole subtree
        // is skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof check runs on every pass, so a view that is not a group has no children
        // to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void writeScreenshot(View view, File file) throws Exception {
        // Sized to the decor view's laid-out size; a width or height of 0 would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
