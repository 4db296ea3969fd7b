/*
 * Drives the car-sharing screens end to end under Robolectric against a scripted server. JSON
 * bodies are put on `server` before an activity opens, the test steps through the UI, and
 * assertions read back both the views and the request lines in `server.log()`. Most tests reach
 * the search form through welcomed(), which marks the welcome as seen and waits for the date
 * spinner. search() then submits the form and waits for the results screen. Offer tests go from
 * the form through OfferActivity's pickers and submit, and the last test checks the side menu
 * under another chosen setting.
 */
package pridaza.petrol.prevozi;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.text.DateFormat;
import java.time.LocalDate;
import java.util.Calendar;

import pridaza.petrol.AppTest;
import pridaza.petrol.R;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.essentials.modules.Module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Car sharing: search, results, detail and offering a ride, from the dashboard's side menu. */
@Config(shadows = CarSharingTest.RealFilter.class)
public class CarSharingTest extends AppTest {

	/** Filters on Android's filter thread; Robolectric's own Filter shadow filters on the main thread, where
	 * the suggestions' synchronous request would wait for itself. */
	@Implements(Filter.class)
	public static class RealFilter {
		/**
		 * Robolectric injects the Filter instance being shadowed, so the direct call below runs on
		 * that same object.
		 */
		@RealObject
		Filter real;

		@Implementation
		protected void filter(CharSequence constraint, Filter.FilterListener listener) {
			// The @Direct reflector call runs Filter's own filter code rather than any shadow's,
			// so the work goes to Android's filter thread as it would on a device.
			reflector(FilterReflector.class, real).filter(constraint, listener);
		}

		@ForType(Filter.class)
		interface FilterReflector {
			@Direct
			void filter(CharSequence constraint, Filter.FilterListener listener);
		}
	}

	/**
	 * Builds one share as JSON text with values pasted in unescaped, so arguments must not contain
	 * quotes. The timestamp joins the ISO day, a T, the HH:mm time and seconds, so 10:00 becomes
	 * T10:00:00 after the day. Seat count, contact and author are the same for every share.
	 */
	private static String share(long id, String type, String from, String fromCountry, String to, String toCountry,
			LocalDate day, String time, float price, String comment) {
		return "{\"id\":" + id + ",\"share_type\":\"" + type + "\",\"from\":\"" + from + "\",\"from_country\":\""
				+ fromCountry + "\",\"to\":\"" + to + "\",\"to_country\":\"" + toCountry + "\",\"date_iso8601\":\""
				+ day + "T" + time + ":00\",\"num_people\":3,\"price\":" + price
				+ ",\"contact\":\"041 111 222\",\"author\":\"Ana\",\"comment\":\"" + comment + "\"}";
	}

	private void places() {
		// Two countries' place lists; the suggestion tests rely on SI holding two names that start
		// with Lj and HR holding two that start with Za.
		server.put("prevoz_places.json", "{\"SI\":[\"Ljubljana\",\"Ljutomer\",\"Maribor\"],\"HR\":[\"Zagreb\",\"Zadar\"]}");
	}

	/** Opens car sharing past its welcome, with the server's dates loaded. */
	private static PrevoziActivity welcomed() {
		// With the welcome flag set first, no welcome dialog opens, as the third opening in the
		// welcome test shows.
		prefs().edit().putBoolean("MS_PREVOZ_WELCOME", true).commit();
		PrevoziActivity rides = fromMenu(R.string.module_ride, PrevoziActivity.class);
		// The spinner holds more than two entries only once the server's dates are loaded; the
		// first test asserts 14.
		waitFor(() -> ((Spinner) rides.findViewById(R.id.date)).getCount() > 2);
		return rides;
	}

	/** Searches from the form (Done on the To field) and waits for the results. */
	private static CarSharesActivity search(PrevoziActivity rides, String from, String to) {
		((TextView) rides.findViewById(R.id.from)).setText(from);
		TextView toView = rides.findViewById(R.id.to);
		toView.setText(to);
		// Done on the To field starts the search, so no button is pressed.
		toView.onEditorAction(EditorInfo.IME_ACTION_DONE);
		CarSharesActivity results = follow(rides, CarSharesActivity.class);
		// Stops waiting either when results arrive or when the progress bar is hidden, which
		// covers the empty case where the adapter stays null.
		waitFor(() -> results.getListAdapter() != null
				|| results.findViewById(R.id.emptyProgressBar).getVisibility() == View.GONE);
		return results;
	}

	/**
	 * Inflates the row fresh from the adapter with no recycled view, so it does not depend on the
	 * list having been laid out.
	 */
	private static String row(CarSharesActivity results, int position, int id) {
		ListView list = results.getListView();
		return text(list.getAdapter().getView(position, null, list), id);
	}

	/** Presses a picker's OK, whose click the dialog delivers through the main looper. */
	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An always-true condition still lets waitFor run its pass, which the queued click needs
		// before the next step.
		waitFor(() -> true);
	}

	/** Waits for the place suggestions of what is typed into a from/to field. */
	private static ListAdapter suggest(AutoCompleteTextView field, String typed) {
		field.setText(typed);
		// Waits until the first suggestion starts with the typed text, so a list left over from an
		// earlier query is not taken as the answer.
		waitFor(() -> field.getAdapter().getCount() > 0 && field.getAdapter().getItem(0).toString().startsWith(typed));
		return field.getAdapter();
	}

	@Test
	public void searchShowsTheDaysPlacesAndMatchingShares() {
		chosen(1, 0);
		places();
		LocalDate today = LocalDate.now();
		// Share 6 goes to Celje, so only share 5 should match the Ljubljana to Maribor search.
		server.put("prevoz_carshares.json", "[" + share(5, "share", "Ljubljana", "SI", "Maribor", "SI", today, "10:00", 7, "")
				+ "," + share(6, "share", "Ljubljana", "SI", "Celje", "SI", today, "11:00", 5, "") + "]");
		PrevoziActivity rides = fromMenu(R.string.module_ride, PrevoziActivity.class);

		// No welcome flag was set here, so the welcome dialog is up, and Yes dismisses it to let
		// the dates load.
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		Spinner dates = rides.findViewById(R.id.date);
		waitFor(() -> dates.getCount() > 2);
		assertEquals(14, dates.getCount());
		AutoCompleteTextView from = rides.findViewById(R.id.from);
		// Nothing is suggested before anything is typed.
		assertEquals(0, from.getAdapter().getCount());
		ListAdapter suggestions = suggest(from, "Lj");
		// Lj matches Ljubljana and Ljutomer but not Maribor, which gives two entries with Ljutomer
		// second.
		assertEquals(2, suggestions.getCount());
		assertEquals("Ljutomer", suggestions.getItem(1));

		CarSharesActivity results = search(rides, "Ljubljana", "Maribor");
		assertEquals(1, results.getListAdapter().getCount());
		assertEquals("Ljubljana - Maribor", row(results, 0, R.id.title));
		assertTrue(row(results, 0, R.id.time).endsWith("10:00"));
		// A price of 7 is shown with a comma decimal, 7,00.
		assertTrue(row(results, 0, R.id.price).startsWith("7,00"));
	}

	@Test
	public void aShareOpensItsDetailWhoseButtonsCallAndTextTheDriver() {
		chosen(1, 0);
		// A price of 0 is what hides the costs row asserted below.
		server.put("prevoz_carshares.json", "[" + share(5, "share", "Koper", "SI", "Maribor", "SI", LocalDate.now(), "10:00", 0,
				"Big car") + "]");
		// Empty From and To still search, and the one share served is returned.
		CarSharesActivity results = search(welcomed(), "", "");
		shadowOf(results.getListView()).performItemClick(0);
		CarShareActivity detail = follow(results, CarShareActivity.class);
		// The detail's empty view is hidden once the share has loaded.
		waitFor(() -> detail.findViewById(android.R.id.empty).getVisibility() == View.GONE);

		View screen = detail.getWindow().getDecorView();
		assertEquals("Ride offered", text(screen, R.id.type));
		assertEquals("Koper - Maribor", text(screen, R.id.title));
		assertEquals("Big car", text(screen, R.id.comment));
		assertEquals(View.GONE, detail.findViewById(R.id.costsRow).getVisibility());
		detail.findViewById(R.id.call).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:041 111 222", call.getDataString());
		detail.findViewById(R.id.sendSMS).performClick();
		// The dial URI keeps the spaces, while the SMS URI percent-encodes each space as %20.
		assertEquals("sms:041%20111%20222", shadowOf(detail).getNextStartedActivity().getDataString());
	}

	@Test
	public void theDetailsButtonsDoNothingWhileTheShareIsNotLoaded() {
		chosen(1, 0);
		// Opens the detail directly by id with nothing served for it, so loading ends in a toast
		// and the share stays unloaded.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CarShareActivity.class).putExtra(CarShareActivity.EXTRA_ID, 5L);
		CarShareActivity detail = Robolectric.buildActivity(CarShareActivity.class, open).setup().get();
		waitFor(() -> toast() != null);
		for (int button : new int[] { R.id.call, R.id.sendSMS }) {
			// The buttons are pressed through focus and the Enter key rather than performClick, so
			// the presses go through key dispatch.
			detail.findViewById(button).requestFocus();
			detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		}
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void anOfferedRideIsPostedAndThenFound() {
		chosen(1, 0);
		PrevoziActivity rides = welcomed();
		rides.offer(null);
		OfferActivity offer = follow(rides, OfferActivity.class);
		LocalDate day = LocalDate.now().plusDays(2);
		offer.selectDate(null);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog takes a zero-based month, hence getMonthValue minus one.
		date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		ok(date);
		offer.selectTime(null);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(8, 15);
		ok(time);
		((TextView) offer.findViewById(R.id.from)).setText("Ljubljana");
		((TextView) offer.findViewById(R.id.to)).setText("Koper");
		((TextView) offer.findViewById(R.id.phone)).setText("041 222 333");
		((TextView) offer.findViewById(R.id.costs)).setText("6.5");
		((CheckBox) offer.findViewById(R.id.have_insurance)).setChecked(true);
		((TextView) offer.findViewById(R.id.comment)).setText("Via Postojna");
		offer.submit(null);
		waitFor(offer::isFinishing);
		assertEquals("Successfully saved", toast());
		// Finds the first POST the offer sent; get() fails the test if none was logged.
		String posted = server.log().stream().filter(call -> call.startsWith("POST /prevoz/carshare/")).findFirst().get();
		// Each form value must appear in the logged request as name=value, including the picked
		// 08:15 and the day picked two days ahead. transpppl=3 is asserted although no seat count
		// was typed.
		for (String field : new String[] { "transpfrom=Ljubljana", "transpto=Koper", "transpdate=" + day, "transptime=08:15",
				"transpppl=3", "transpprice=6.5", "transpphone=041 222 333", "transpinsured=1" }) {
			assertTrue(posted, posted.contains(field));
		}

		((Spinner) rides.findViewById(R.id.date)).setSelection(2);
		// Index 1 is sent as tomorrow in the country test, so index 2 selects the offer's day, and
		// the posted ride must come back.
		CarSharesActivity results = search(rides, "Ljubljana", "Koper");
		assertEquals(1, results.getListAdapter().getCount());
		assertTrue(row(results, 0, R.id.time).endsWith("8:15"));
	}

	@Test
	public void anOfferNeedsFromToAndPhone() {
		chosen(1, 0);
		PrevoziActivity rides = welcomed();
		rides.offer(null);
		OfferActivity offer = follow(rides, OfferActivity.class);
		// Submitting an empty form sets the required error on all three fields at once.
		offer.submit(null);
		assertEquals("This field is required", ((EditText) offer.findViewById(R.id.from)).getError().toString());
		assertEquals("This field is required", ((EditText) offer.findViewById(R.id.to)).getError().toString());
		assertEquals("This field is required", ((EditText) offer.findViewById(R.id.phone)).getError().toString());

		((TextView) offer.findViewById(R.id.from)).setText("Ljubljana");
		((TextView) offer.findViewById(R.id.to)).setText("Koper");
		// Phone is still empty, so its error stays.
		offer.submit(null);
		assertEquals("This field is required", ((EditText) offer.findViewById(R.id.phone)).getError().toString());
		waitFor(() -> true);
		assertFalse(offer.isFinishing());
		// Even after a waitFor pass the offer is still open and no car-sharing POST was logged.
		assertFalse(server.log().toString().contains("POST /prevoz"));
	}

	@Test
	public void aPickedTimeIsKeptOnComingDaysAndMovedOnWhenPastToday() {
		chosen(1, 0);
		PrevoziActivity rides = welcomed();
		rides.offer(null);
		OfferActivity offer = follow(rides, OfferActivity.class);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		// Calls the listeners directly without dialogs; Calendar's month is already zero-based, so
		// it passes straight through.
		offer.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// 0:30 tomorrow lies in the future, so it is shown as picked.
		offer.onTimeSet(null, 0, 30);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 30);
		DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
		assertEquals(format.format(day.getTime()), text(offer.getWindow().getDecorView(), R.id.time));

		Calendar now = Calendar.getInstance();
		offer.onDateSet(null, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		// Switching to today with 0:30 already past moves the time on to the next half hour: 14:10
		// gives 14:30, and 14:45 gives 15:00.
		if (now.get(Calendar.MINUTE) < 30) {
			now.set(Calendar.MINUTE, 30);
		} else {
			now.set(Calendar.MINUTE, 0);
			now.add(Calendar.HOUR_OF_DAY, 1);
		}
		assertEquals(format.format(now.getTime()), text(offer.getWindow().getDecorView(), R.id.time));
	}

	@Test
	public void searchSendsTheChosenCountriesTypeAndDate() {
		chosen(1, 0);
		places();
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		// Share 6 is a seek entry and share 5 an offer; with seekers chosen, only the 10:00 one is
		// expected.
		server.put("prevoz_carshares.json", "[" + share(5, "share", "Zagreb", "HR", "Ljubljana", "SI", tomorrow, "09:00", 9, "")
				+ "," + share(6, "seek", "Zagreb", "HR", "Ljubljana", "SI", tomorrow, "10:00", 0, "") + "]");
		PrevoziActivity rides = welcomed();
		((Spinner) rides.findViewById(R.id.countriesFrom)).setSelection(5);
		// Lets the country selection settle before typing, so the lookup below carries country=HR.
		waitFor(() -> true);
		ListAdapter suggestions = suggest((AutoCompleteTextView) rides.findViewById(R.id.from), "Za");
		assertEquals("Zadar", suggestions.getItem(1));
		assertTrue(server.log().contains("GET /prevoz/geonames/lookup/ {query=Za, country=HR}"));
		((RadioButton) rides.findViewById(R.id.seekers)).setChecked(true);
		((Spinner) rides.findViewById(R.id.date)).setSelection(1);

		CarSharesActivity results = search(rides, "Zagreb", "");
		// With an empty To, the search sends only f and fc on the seekers path, plus the date from
		// index 1 and exact=false.
		assertTrue(server.log().contains("GET /prevoz/search/seekers/ {f=Zagreb, fc=HR, d=" + tomorrow + ", exact=false}"));
		assertEquals(1, results.getListAdapter().getCount());
		assertTrue(row(results, 0, R.id.time).endsWith("10:00"));
	}

	@Test
	public void noMatchingShareShowsItsMessage() {
		chosen(1, 0);
		CarSharesActivity results = search(welcomed(), "Maribor", "");
		// Nothing is served for the search, so no adapter is set and the empty text carries the
		// message.
		assertNull(results.getListAdapter());
		assertEquals("No rides found.", text(results.getWindow().getDecorView(), R.id.emptyText));
	}

	@Test
	public void welcomeIsShownOnceAndLeavingItClosesCarSharing() {
		chosen(1, 0);
		PrevoziActivity first = fromMenu(R.string.module_ride, PrevoziActivity.class);
		Dialog welcome = ShadowDialog.getLatestDialog();
		// Cancelling the welcome closes the screen, and the dates are never requested.
		welcome.cancel();
		waitFor(first::isFinishing);
		assertFalse(server.log().toString().contains("search_dates"));

		// Clears the remembered dialog, so getLatestDialog reports only what this opening shows.
		ShadowDialog.reset();
		PrevoziActivity second = fromMenu(R.string.module_ride, PrevoziActivity.class);
		// Yes on the second opening leads to the dates request.
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		waitFor(() -> server.log().contains("GET /prevoz/search_dates/sl/"));

		ShadowDialog.reset();
		PrevoziActivity third = fromMenu(R.string.module_ride, PrevoziActivity.class);
		// After Yes, the welcome does not appear again and the screen stays open.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(third.isFinishing());
	}

	@Test
	public void carSharingIsInTheSideMenuOnlyInSlovenia() {
		// The second argument differs from the other tests' chosen(1, 0); with it, the menu holds
		// no car-sharing entry.
		chosen(1, 2);
		DashActivity dash = launch(DashActivity.class);
		ListView menu = (ListView) dash.findViewById(R.id.list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Every entry's title is compared, so car sharing must be absent from every position.
			assertTrue(((Module) menu.getAdapter().getItem(i)).getTitle() != R.string.module_ride);
		}
	}
}
