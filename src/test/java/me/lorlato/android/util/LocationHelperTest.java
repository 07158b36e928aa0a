/*
 * Checks LocationHelper against Robolectric's shadow LocationManager. One test covers which last
 * known fix it picks between a coarse network provider and a fine custom one. The other covers a
 * location request that ends in a null report when no fix arrives in time. Test fixes carry only a
 * provider, an accuracy and a time.
 */
package me.lorlato.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest
{
    /**
     * One hour in milliseconds; fix times are whole hours counted from the epoch.
     */
    private static final long HOUR = 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    @Test
    public void theLastKnownLocationIsTheMoreAccurateWithin12HoursElseTheNewer()
    {
        // Two providers, coarse and fine, that getBestProvider tells apart: the network and a fine one
        Criteria fine = new Criteria();
        fine.setAccuracy(Criteria.ACCURACY_FINE);
        fine.setPowerRequirement(Criteria.POWER_LOW);
        // GPS is turned off, so the enabled providers are the network and the custom "fine" one.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setProviderProperties("fine", new ShadowLocationManager.ProviderProperties(fine));
        shadowOf(manager).setProviderEnabled("fine", true);
        LocationHelper helper = new LocationHelper(context);

        // The network fix is 50 m at 20 h and the fine one 10 m at 9 h, 11 hours older. The test
        // expects the more accurate fine fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 50, 20 * HOUR));
        shadowOf(manager).setLastKnownLocation("fine", fix("fine", 10, 9 * HOUR));
        assertEquals("fine", helper.getLastKnownLocation().getProvider());
        // At 7 h the fine fix is 13 hours older, and the test now expects the newer network fix.
        shadowOf(manager).setLastKnownLocation("fine", fix("fine", 10, 7 * HOUR));
        assertEquals(LocationManager.NETWORK_PROVIDER, helper.getLastKnownLocation().getProvider());
    }

    @Test
    public void theTimeoutReportsNullWhenNoFixCame()
    {
        List<Location> reports = new ArrayList<Location>();
        new LocationHelper(context).requestLocationUpdates(reports::add, 1000);
        // At 999 ms the 1000 ms timeout has not fired. One more millisecond fires it, giving
        // exactly one report, a null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(reports.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, reports.size());
        assertEquals(null, reports.get(0));
    }

    private static Location fix(String provider, float accuracy, long time)
    {
        Location location = new Location(provider);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }
}
