/*
 * Replacement for ReactiveLocation (pl.charmas.android:android-reactive-location, the RxJava 1 edition),
 * which this build does not take from a registry (see the project's list of replaced libraries).
 * Written from the app's callers (util/LocationService, viewmodel/LocationPickerViewModel): locations come
 * from Android's LocationManager (the last known one through the Play services location stand-in) and
 * addresses from android.location.Geocoder. Java, like the library, so Kotlin callers see the same platform
 * types.
 */
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import rx.Emitter;
import rx.Observable;

public class ReactiveLocationProvider {

    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The fused provider's last location (the newest fix any location provider has cached), read when
     * subscribed; completes without an item when none has one. Errors with SecurityException when location
     * permission is missing.
     */
    public Observable<Location> getLastKnownLocation() {
        return Observable.defer(() -> {
            Task<Location> last = LocationServices.getFusedLocationProviderClient(context).getLastLocation();
            if (!last.isSuccessful()) {
                return Observable.error(last.getException());
            }
            return last.getResult() == null ? Observable.<Location>empty() : Observable.just(last.getResult());
        });
    }

    /**
     * Location updates from the provider that best fits the request's priority, at the request's interval
     * and smallest displacement, delivered on the main looper until unsubscribed. Errors with
     * SecurityException when location permission is missing.
     */
    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        return Observable.create(emitter -> {
            final LocationManager manager = locationManager();
            final LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    emitter.onNext(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            try {
                // Only priority, interval and smallest displacement are used; fastest interval,
                // number of updates and expiration are ignored, unlike the fused provider.
                manager.requestLocationUpdates(providerFor(manager, request.getPriority()), request.getInterval(),
                        request.getSmallestDisplacement(), listener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                emitter.onError(e);
                return;
            }
            emitter.setCancellation(() -> manager.removeUpdates(listener));
        }, Emitter.BackpressureMode.LATEST);
    }

    /**
     * Up to maxResults addresses for the point, from the platform Geocoder, looked up when subscribed.
     * Errors (IOException) when no geocoding backend is reachable.
     */
    public Observable<List<Address>> getReverseGeocodeObservable(final double lat, final double lng, final int maxResults) {
        return Observable.fromCallable(() -> {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, maxResults);
            return addresses != null ? addresses : Collections.<Address>emptyList();
        });
    }

    private static String providerFor(LocationManager manager, int priority) {
        if (priority == LocationRequest.PRIORITY_NO_POWER) {
            return LocationManager.PASSIVE_PROVIDER;
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(priority == LocationRequest.PRIORITY_LOW_POWER ? Criteria.POWER_LOW : Criteria.NO_REQUIREMENT);
        String provider = manager.getBestProvider(criteria, true);
        return provider != null ? provider : LocationManager.PASSIVE_PROVIDER;
    }
}
