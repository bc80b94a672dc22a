/*
 * Checks PermissionUtil's location checks on Robolectric activities. Missing permissions are
 * requested and the result is reported to the listener once it comes back. Permissions already
 * granted are reported at once, without a request.
 */
package cn.alralio.uhfmagicrf.utils;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PermissionUtil util = PermissionUtil.getInstance();
    private final List<String> reports = new ArrayList<>();
    /**
     * Joins state and message into one string, so a bare true means the message was empty.
     */
    private final PermissionUtil.OnPermissionListener listener = (state, permission) -> reports.add(state + permission);

    @Test
    public void locationCheckRequestsTheMissingAndReportsTheResult() {
        util.checkLocationPermission(activity, listener);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Location permissions are requested with code 39, and nothing is reported while that
        // request is pending.
        assertEquals(39, request.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertTrue(reports.isEmpty());

        String[] asked = request.requestedPermissions;
        // A result for request code 40 adds no report. A result with one of the two denied reports
        // false with the denial message, and both granted reports true.
        util.onRequestPermissionsResult(40, asked, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        util.onRequestPermissionsResult(39, asked, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        util.onRequestPermissionsResult(39, asked, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(List.of("false定位权限被禁止啦！", "true"), reports);

        // Once both are granted to the application, a fresh activity's check requests nothing and
        // reports true at once.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        util.checkLocationPermission(granted, listener);
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(List.of("false定位权限被禁止啦！", "true", "true"), reports);
    }

    @Test
    public void alwaysLocationNeedsTheBackgroundPermission() {
        // The always check fails without the background permission, and a check then requests only
        // that permission and reports nothing until it is granted.
        assertFalse(util.grantedAlwaysLocation(activity));
        util.checkAlwaysLocationPermission(activity, listener);
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(reports.isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        assertTrue(util.grantedAlwaysLocation(activity));
        util.checkAlwaysLocationPermission(activity, listener);
        assertEquals(List.of("true"), reports);
    }
}
