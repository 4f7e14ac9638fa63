/*
 * Robolectric tests of the details screen, for a stored call and for reverse-search results. They
 * cover the text fields, the map marker, dialing, the geo: view, clear details, directions, and
 * the partial layout for nameless listings. PhoneGeocoder replaces the platform Geocoder in every
 * test here. The helpers lay out and draw the screen to measure where the marker sits, and build a
 * menu to inspect item visibility without showing it.
 */
package com.wp.callerid;

import static com.wp.callerid.ReversePhoneViewTest.reversePhone;
import static com.wp.callerid.ReversePhoneViewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.android.maps.MapView;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Geocoder shadow is installed for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactDetailsViewTest.PhoneGeocoder.class)
public class ContactDetailsViewTest {

	/** The phone's geocoder: finds one street by name, and names the place of any location. */
	@Implements(Geocoder.class)
	public static class PhoneGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// Only an address containing "Westlake Ave N" geocodes, to one point. Every other
			// address gets an empty list, which leaves the no-map image showing.
			return name.contains("Westlake Ave N") ? List.of(address(47.6205, -122.3385)) : List.of();
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// Any coordinates reverse-geocode to the same two-line address, which becomes the From
			// text in directions.
			Address address = address(latitude, longitude);
			address.setAddressLine(0, "400 Broad St");
			address.setAddressLine(1, "Seattle, WA 98109");
			return List.of(address);
		}

		static Address address(double latitude, double longitude) {
			Address address = new Address(Locale.US);
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			return address;
		}
	}

	static Menu menu(ContactDetailsView details) {
		// A PopupMenu provides a real Menu to inflate into, without opening the options menu.
		Menu menu = new PopupMenu(details, details.findViewById(R.id.frame)).getMenu();
		details.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Lays the screen out and draws it; returns where the map's marker was drawn, relative to the map's centre. */
	static Rect marker(ContactDetailsView details) throws Exception {
		// Taking the screenshot lays out and draws the screen, so the map has a size and the
		// marker's bounds are set.
		Phone.screenshot(details.getWindow().getDecorView(), "details");
		MapView map = (MapView) details.findViewById(R.id.map_view);
		assertEquals(View.GONE, details.findViewById(R.id.no_map_img).getVisibility());
		// The first overlay's marker bounds are copied, so the offset below does not move the
		// drawable itself.
		Rect bounds = new Rect(((CustomOverlay) map.getOverlays().get(0)).marker.getBounds());
		// Moves the origin to the map's centre: a marker centred horizontally with its foot on the
		// centre gives centerX 0 and bottom 0.
		bounds.offset(-map.getWidth() / 2, -map.getHeight() / 2);
		return bounds;
	}

	@Test
	public void storedCallShowsDetailsMapMarkerCallGeoViewAndClearDetails() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new CallDatabase(app).getWritableDatabase();
		// addCall takes number, name, street, city, state, type, latitude, longitude, then zip
		// last.
		CallDatabase.addCall(db, "(206) 555-1234", "John Smith", "100 Pine St", "Seattle", "WA", "home", "47.6101", "-122.3421", "98101");
		CallerID main = Phone.launch();
		// Takes the start-up subscription dialog.
		Phone.nextActivity();
		ListView calls = (ListView) Phone.openTab(main, main.getString(R.string.call_list)).findViewById(R.id.calls_list);
		calls.performItemClick(null, 0, calls.getItemIdAtPosition(0));
		ContactDetailsView details = (ContactDetailsView) Phone.start(Phone.nextActivity());

		assertEquals("John Smith", text(details, R.id.caller_name));
		assertEquals("(206) 555-1234", text(details, R.id.ph_number));
		// Joins the four address views with spaces.
		assertEquals("100 Pine St Seattle WA 98101", text(details, R.id.caller_street) + " " + text(details, R.id.caller_city) + " " + text(details, R.id.caller_state) + " " + text(details, R.id.zip));
		// The marker (microdegrees from the location) stands with its foot on the map's centre.
		Rect marker = marker(details);
		assertEquals(0, marker.centerX());
		assertEquals(0, marker.bottom);

		details.findViewById(R.id.btn_call).performClick();
		Intent dial = Phone.nextActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number is dialed as stored, with its parentheses and spaces left unescaped.
		assertEquals("tel:(206) 555-1234", dial.getDataString());
		// A tap on the map opens one geo: view.
		details.findViewById(R.id.map_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// An up 90 ms after a down at the same point counts as a tap.
		details.findViewById(R.id.map_view).dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("geo:47.6101,-122.3421", Phone.nextActivity().getDataString());
		// No second activity was started, so the tap opened exactly one view.
		assertNull(shadowOf(details.getApplication()).getNextStartedActivity());

		Menu menu = menu(details);
		// Clear details is shown for a stored call; a search result hides it, as checked below.
		assertTrue(menu.findItem(R.id.clear_details).isVisible());
		details.onOptionsItemSelected(menu.findItem(R.id.clear_details));
		assertTrue(details.isFinishing());
		db = new CallDatabase(app).getReadableDatabase();
		// Clearing the details deletes the stored row, leaving the calls table empty.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "calls"));
	}

	@Test
	public void directionsFromGeocodedResultFillsBothAddressesAndGetOpensMapsUrl() throws Exception {
		ContactDetailsView details = (ContactDetailsView) Phone.start(Phone.search(reversePhone(), "2065550100"));
		// The address has no coordinates: the geocoder's point is centred and marked.
		Rect marker = marker(details);
		assertEquals(0, marker.centerX());
		assertEquals(0, marker.bottom);
		assertFalse(menu(details).findItem(R.id.clear_details).isVisible());

		LocationManager locations = (LocationManager) details.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location("gps");
		here.setLatitude(47.6205);
		here.setLongitude(-122.3493);
		for (String provider : locations.getAllProviders())
			shadowOf(locations).setLastKnownLocation(provider, here);
		details.findViewById(R.id.btn_directions).performClick();
		DirectionsDialogView directions = (DirectionsDialogView) Phone.start(Phone.nextActivity());
		// From is the reverse-geocoded address lines joined by a space.
		assertEquals("400 Broad St Seattle, WA 98109", text(directions, R.id.from_edit));
		assertEquals("2200 Westlake Ave N Seattle WA 98109", text(directions, R.id.to_edit));

		directions.findViewById(R.id.btn_get).performClick();
		Intent maps = Phone.nextActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// Both addresses are percent-encoded, spaces as %20 and the comma as %2C, into saddr and
		// daddr.
		assertEquals("http://maps.google.com/maps?saddr=400%20Broad%20St%20Seattle%2C%20WA%2098109&daddr=2200%20Westlake%20Ave%20N%20Seattle%20WA%2098109", maps.getDataString());
		assertTrue(directions.isFinishing());
	}

	@Test
	public void addressJoinsSkipMissingPartsAndNamelessListingGetsPartialLayout() throws Exception {
		ReversePhoneView rp = reversePhone();
		ContactDetailsView details = (ContactDetailsView) Phone.start(Phone.search(rp, "2065550000"));
		// A nameless listing hides the complete layout and shows the partial fields.
		assertEquals(View.GONE, details.findViewById(R.id.complete_details_layout).getVisibility());
		assertEquals("(206) 555-0000 is unpublished or unavailable.", text(details, R.id.no_details));
		assertEquals("mobile", text(details, R.id.partial_type));
		// A missing street leaves the joined address's leading space.
		assertEquals(" Seattle WA", text(details, R.id.partial_location));
		// The same joined string is stored under "fullAddr" in the table the intent carries.
		assertEquals(" Seattle WA", ReversePhoneViewTest.table(details.getIntent()).get("fullAddr"));
		// The geocoder finds nothing for " Seattle WA", so the no-map image stays visible.
		assertEquals(View.VISIBLE, details.findViewById(R.id.no_map_img).getVisibility());

		details = (ContactDetailsView) Phone.start(Phone.search(rp, "8005550199"));
		// A missing street and zip hide their views.
		assertEquals(View.GONE, details.findViewById(R.id.caller_street).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.zip).getVisibility());
		details.findViewById(R.id.btn_directions).performClick();
		DirectionsDialogView directions = (DirectionsDialogView) Phone.start(Phone.nextActivity());
		assertEquals(" Omaha NE", text(directions, R.id.to_edit));
		// No last known location is set in this test, so From stays empty.
		assertEquals("", text(directions, R.id.from_edit));
	}
}
