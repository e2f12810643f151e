/*
 * Runs one launch end to end. start() resolves the launcher intent and builds that activity
 * through open(). It grants whatever permissions that activity last asked for and then hands it
 * the answer. It follows the activity's next started intent to a second screen. printTexts() walks
 * that screen's view tree depth first, and the decor view is drawn into an ARGB bitmap and written
 * out as a PNG. The grant comes before the callback so that the package state agrees with the
 * granted results the callback receives.
 */
package co.com.quatedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start, with Robolectric as the Android host: opens the manifest's launcher activity,
 * answers its microphone request Allow as a user would, then prints the texts of the screen it
 * lands on and draws that screen to target/start.png. Not part of the tests: the README's start
 * command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the package has no launcher activity; open()
        // would then fail with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = open(launch);

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // A null request means the splash asked for nothing, and the answer is skipped; the next
        // started activity is then whatever the splash started on its own.
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // There is one result per requested permission, all PERMISSION_GRANTED; for example, a
            // lone RECORD_AUDIO request is answered with {PERMISSION_GRANTED}.
            int[] allow = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(allow, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, allow);
        }

        // If the splash started nothing, getNextStartedActivity gives null and open() throws.
        Activity screen = open(shadowOf(splash).getNextStartedActivity());
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);

        // The size is the decor view's laid-out size after setup(); a zero width or height makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to target/start.png");
    }

    /**
     * Builds the activity named by the intent's component, taking it through create, start and
     * resume with setup(), and passes the intent so that getIntent() returns it. A component that
     * is not an Activity makes asSubclass throw ClassCastException.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // isShown() is true only if this view and every ancestor are visible, so hidden texts are
        // not printed.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
