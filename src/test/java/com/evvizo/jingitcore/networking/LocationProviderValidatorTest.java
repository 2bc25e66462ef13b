/*
 * Sets a fixed device position, then asks LocationProviderValidator whether network fixes at
 * chosen points are suspicious. Each check builds a fresh validator and must pass isProviderValid
 * before isLocationSuspicious is called. With the network provider enabled, only fixes far from
 * the device are flagged. With it left off, even a fix at the device's own spot is flagged and an
 * alert dialog appears.
 */
package com.evvizo.jingitcore.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A network fix more than 1500 m from the device's last position is taken as spoofed. */
public class LocationProviderValidatorTest extends AppTest {

    /**
     * The no-op callback is enough here, because the check only needs isProviderValid to return
     * true before the fix is judged.
     */
    private static boolean suspicious(final double latitude, final double longitude) {
        final LocationProviderValidator validator = new LocationProviderValidator(RuntimeEnvironment.getApplication());
        assertTrue(validator.isProviderValid(location -> { }));
        final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return validator.isLocationSuspicious(fix);
    }

    @Test
    public void networkFixFarFromTheLastPositionIsSuspicious() {
        AppHost.locate(44.9778, -93.265, 20);
        final Application app = RuntimeEnvironment.getApplication();
        // Enabling the network provider on the shadow LocationManager makes distance the deciding
        // factor, unlike the second test where it stays off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only longitude differs from the device. At latitude 44.9778, one degree of longitude is
        // about 111.32 km × 0.707 ≈ 78.7 km. A gap of 0.021° is about 1.65 km, beyond 1500 m, so
        // the fix is flagged. A gap of 0.013° is about 1.02 km, so it is not.
        assertTrue(suspicious(44.9778, -93.244));
        assertFalse(suspicious(44.9778, -93.252));
    }

    @Test
    public void withoutTheNetworkProviderTheFixIsSuspiciousAndTheUserIsTold() {
        AppHost.locate(44.9778, -93.265, 20);
        // The fix sits exactly on the device's position yet is still flagged, because the network
        // provider was not enabled. The dialog title confirms the user is warned.
        assertTrue(suspicious(44.9778, -93.265));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loc_derp_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
