/*
 * Stand-in for the geocoding service behind android.location.Geocoder (a server, not rebuilt
 * here): a Robolectric shadow, registered in robolectric.properties, that knows the places added
 * to it and answers a reverse look-up with the nearest of them first.
 */
package com.dalmeno.datecameraChangeVoice;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class GeocoderStandIn {
	private static final List<Address> places = new ArrayList<>();

	public static void addPlace(Address place) {
		places.add(place);
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		final List<Address> nearest = new ArrayList<>(places);
		nearest.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude,
				a.getLongitude() - longitude)));
		return new ArrayList<>(nearest.subList(0, Math.min(maxResults, nearest.size())));
	}

	@Resetter
	public static void reset() {
		places.clear();
	}
}
