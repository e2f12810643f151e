/*
 * Tests the splash's microphone gate, building a fresh CheckPermisosActivity for each case. A
 * RECORD_AUDIO already held leads straight to MainActivity and the splash finishes. A missing one
 * is requested once with code 100, and only a result carrying that code moves on. A denial raises
 * a dialog that cannot be cancelled and whose OK asks again. The last test checks the two package
 * manager listings the activity exposes.
 */
package co.com.quatedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckPermisosActivityTest {

    private static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};

    /**
     * Pops the next started intent, so a second call sees the one after it. A null intent fails
     * here with a NullPointerException.
     */
    private static void assertStartedKeypad(CheckPermisosActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void grantedMicrophoneStartsKeypadAndFinishesSplash() {
        // The grant is made before the activity is built, so setup() already finds the permission
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        assertStartedKeypad(Robolectric.buildActivity(CheckPermisosActivity.class).setup().get());
    }

    @Test
    public void missingMicrophoneIsRequestedOnceAndAllowStartsKeypad() {
        ActivityController<CheckPermisosActivity> controller =
                Robolectric.buildActivity(CheckPermisosActivity.class).setup();
        CheckPermisosActivity splash = controller.get();

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(MICROPHONE, request.requestedPermissions);
        // The system's permission dialog pauses and resumes the splash: no second request.
        controller.pause().resume();
        // assertSame passes only if pause and resume recorded no new request object.
        assertSame(request, shadowOf(splash).getLastRequestedPermission());
        // Drops any intent started so far, so the null check below sees only starts caused by the
        // code-7 result.
        shadowOf(splash).clearNextStartedActivities();
        // An answer to another request is not this one's.
        splash.onRequestPermissionsResult(7, MICROPHONE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.onRequestPermissionsResult(100, MICROPHONE, new int[]{PackageManager.PERMISSION_GRANTED});

        assertStartedKeypad(splash);
    }

    @Test
    public void api23AsksForTheMicrophoneToo() {
        // Makes Build.VERSION.SDK_INT read 23 for the code under test, so the request path is
        // still taken at that level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);

        CheckPermisosActivity splash = Robolectric.buildActivity(CheckPermisosActivity.class).setup().get();

        assertEquals(100, shadowOf(splash).getLastRequestedPermission().requestCode);
        // No answer has come yet, so the splash must stay open.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void denyShowsADialogThatCannotBeCancelledAndWhoseOkAsksAgain() {
        CheckPermisosActivity splash = Robolectric.buildActivity(CheckPermisosActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        // Drops earlier starts, so the null check after the denial sees only what the denial
        // caused.
        shadowOf(splash).clearNextStartedActivities();

        splash.onRequestPermissionsResult(100, MICROPHONE, new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissions Required", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks the click posted, so a request they make is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
        // assertNotSame proves that OK issued a second request rather than leaving the first one
        // in place.
        assertNotSame(first, again);
        assertEquals(100, again.requestCode);
        assertArrayEquals(MICROPHONE, again.requestedPermissions);
    }

    @Test
    public void permissionListingsComeFromThePackageManager() {
        CheckPermisosActivity splash = Robolectric.buildActivity(CheckPermisosActivity.class).setup().get();

        // With nothing granted, the listing is a single null entry rather than an empty array.
        assertArrayEquals(new String[]{null}, splash.getPermissionsByPackageName());
        // The same call must then list RECORD_AUDIO once the package manager holds the grant.
        splash.getPackageManager().grantRuntimePermission(
                splash.getPackageName(), Manifest.permission.RECORD_AUDIO, Process.myUserHandle());
        assertArrayEquals(MICROPHONE, splash.getPermissionsByPackageName());

        // One permission belongs to a registered group and one to no group, so the full listing
        // must cover both kinds.
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = "co.com.quatedex.permission-group.TONES";
        PermissionInfo grouped = new PermissionInfo();
        grouped.name = "co.com.quatedex.permission.PLAY";
        grouped.group = group.name;
        PermissionInfo ungrouped = new PermissionInfo();
        ungrouped.name = "co.com.quatedex.permission.LISTEN";
        shadowOf(splash.getPackageManager()).addPermissionGroupInfo(group);
        shadowOf(splash.getPackageManager()).addPermissionInfo(grouped);
        shadowOf(splash.getPackageManager()).addPermissionInfo(ungrouped);

        List<String> names = new ArrayList<>();
        for (PermissionInfo info : CheckPermisosActivity.getAllPermissions(splash)) {
            names.add(info.name);
        }
        // The checks use contains rather than equality, so other permissions the package manager
        // lists do not fail the test.
        assertTrue(names.contains(grouped.name));
        assertTrue(names.contains(ungrouped.name));
    }
}
