/*
 * Checks the feedback form: validation order, what reaches the feedback endpoint and the defaults
 * kept for the next opening. It also covers a station named by an intent extra, an unreachable
 * server, and a send that finishes while the form is stopped. Each test fills the form with
 * fill(), taps the Send action through send(), then reads PromotionsEndpoints.feedback(), whose
 * entries are the submitted fields as maps in order.
 */
package pridaza.petrol.promo;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import pridaza.petrol.AppTest;
import pridaza.petrol.R;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.teller.TellerActivity;
import replacement.PromotionsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TellerTest extends AppTest {

	/**
	 * Sets all four checked fields in one call, so each validation step below changes just one
	 * value.
	 */
	private static void fill(TellerActivity teller, String email, String name, String message, boolean terms) {
		((EditText) teller.findViewById(R.id.emailText)).setText(email);
		((EditText) teller.findViewById(R.id.name)).setText(name);
		((EditText) teller.findViewById(R.id.message)).setText(message);
		((CheckBox) teller.findViewById(R.id.terms)).setChecked(terms);
	}

	/** Taps Send in the action bar; returns its view. */
	private static View send(TellerActivity teller) {
		// Runs pending main-looper work for 50 ms first, so the action-bar item can be found in
		// the decor view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		View item = teller.getWindow().getDecorView().findViewById(R.id.action_send);
		item.performClick();
		return item;
	}

	@Test
	public void sendPostsTheFormClosesAndKeepsTheDefaults() {
		chosen(1, 0);
		TellerActivity teller = fromMenu(R.string.module_talk, TellerActivity.class);
		fill(teller, "ana@example.com", "Ana", "Clean toilets, thanks", true);
		((CheckBox) teller.findViewById(R.id.newsletter)).setChecked(true);
		send(teller);
		waitFor(teller::isFinishing);
		assertEquals(teller.getString(R.string.teller_success), toast());
		Map<String, String> sent = PromotionsEndpoints.feedback().get(0);
		assertEquals("ana@example.com", sent.get("email"));
		assertEquals("Ana", sent.get("name"));
		// allow is 0 because publish was left unchecked, newsletter is 1 because it was checked,
		// and sentFrom is 0 when no station was given.
		assertEquals("0", sent.get("allow"));
		assertEquals("1", sent.get("newsletter"));
		assertEquals("0", sent.get("sentFrom"));
		// The message carries a suffix after a blank line, and with no station its middle part is
		// a slash.
		assertTrue(sent.get("message").startsWith("Clean toilets, thanks\n\nmobile-/-Android: "));

		// Reopening shows email, name and newsletter as last sent, while publish stays unchecked.
		TellerActivity again = fromMenu(R.string.module_talk, TellerActivity.class);
		assertEquals("ana@example.com", ((EditText) again.findViewById(R.id.emailText)).getText().toString());
		assertEquals("Ana", ((EditText) again.findViewById(R.id.name)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.newsletter)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.publish)).isChecked());
	}

	@Test
	public void slovenianLettersReachTheServerAsTyped() {
		// The first argument differs from the other tests' chosen(1, 0).
		chosen(0, 0);
		TellerActivity teller = fromMenu(R.string.module_talk, TellerActivity.class);
		fill(teller, "ziga@example.com", "Žiga Čop", "Čakalna vrsta, šum in žaga", true);
		send(teller);
		waitFor(teller::isFinishing);
		Map<String, String> sent = PromotionsEndpoints.feedback().get(0);
		// Letters with carons reach the endpoint unchanged.
		assertEquals("Žiga Čop", sent.get("name"));
		assertTrue(sent.get("message").startsWith("Čakalna vrsta, šum in žaga\n"));
	}

	@Test
	public void fromAStationTheFormNamesTheStation() {
		chosen(1, 0);
		Intent share = new Intent(RuntimeEnvironment.getApplication(), TellerActivity.class)
				.putExtra("gas_station_id", "Ljubljana Center");
		TellerActivity teller = Robolectric.buildActivity(TellerActivity.class, share).setup().get();
		fill(teller, "ana@example.com", "Ana", "Long queue", true);
		send(teller);
		waitFor(teller::isFinishing);
		Map<String, String> sent = PromotionsEndpoints.feedback().get(0);
		assertEquals("Ljubljana Center", sent.get("sentFrom"));
		assertTrue(sent.get("message").startsWith("Long queue\n\nmobile-Ljubljana Center-Android: "));
	}

	@Test
	public void onlyTheFirstFailedCheckIsShownInOrderEmailNameMessageTerms() {
		chosen(1, 0);
		TellerActivity teller = fromMenu(R.string.module_talk, TellerActivity.class);
		// Every check fails at first, and each refill fixes one, so each toast names the next
		// check. The order is email, then name (two letters fail, three pass), then message (three
		// letters fail, four pass), then terms.
		fill(teller, "ana@", "Al", "abc", false);
		send(teller);
		assertEquals(teller.getString(R.string.teller_error_email_not_walid), toast());
		fill(teller, "ana@example.com", "Al", "abc", false);
		send(teller);
		assertEquals(teller.getString(R.string.teller_error_name), toast());
		fill(teller, "ana@example.com", "Ana", "abc", false);
		send(teller);
		assertEquals(teller.getString(R.string.teller_error_no_message), toast());
		fill(teller, "ana@example.com", "Ana", "abcd", false);
		send(teller);
		assertEquals(teller.getString(R.string.teller_error_terms), toast());
		// No failed check sent anything.
		assertTrue(PromotionsEndpoints.feedback().isEmpty());
	}

	@Test
	public void whenTheServerCannotBeReachedTheErrorShowsAndSendWorksAgain() throws Exception {
		chosen(1, 0);
		TellerActivity teller = fromMenu(R.string.module_talk, TellerActivity.class);
		fill(teller, "ana@example.com", "Ana", "Long queue", true);
		// Saved so the finally block can restore it for later tests.
		String url = System.getProperty("petrol.api.url");
		// Port 0 asks for a free port, and closing the socket leaves nothing listening there, so
		// the connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("petrol.api.url", "http://127.0.0.1:" + closed.getLocalPort());
		}
		try {
			View item = send(teller);
			// Send is disabled while the request runs and enabled again after the error toast.
			assertFalse(item.isEnabled());
			waitFor(() -> toast() != null);
			assertEquals(teller.getString(R.string.api_error_general), toast());
			assertTrue(item.isEnabled());
			// The progress view is hidden, and the form stays open for another try.
			assertFalse(teller.findViewById(android.R.id.empty).isShown());
			assertFalse(teller.isFinishing());
		} finally {
			System.setProperty("petrol.api.url", url);
		}
	}

	@Test
	public void aSendStillRunningWhenTheFormStopsDoesNotCloseItUntilItComesBack() {
		chosen(1, 0);
		ActivityController<TellerActivity> controller = Robolectric.buildActivity(TellerActivity.class).setup();
		TellerActivity teller = controller.get();
		fill(teller, "ana@example.com", "Ana", "Long queue", true);
		send(teller);
		controller.pause().stop();
		// Waits two seconds of wall-clock time, long enough for the send to have finished while
		// the form was stopped.
		long end = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertFalse(teller.isFinishing());
		// Neither closing nor the toast happens while stopped; both come after restart and resume.
		assertNull(toast());
		controller.restart().resume();
		waitFor(teller::isFinishing);
		assertEquals(teller.getString(R.string.teller_success), toast());
	}

	@Test
	public void theTileOpensTheForm() {
		chosen(1, 0);
		DashActivity dash = dash(null, TellerActivity.class, null, null, null, null, null);
		// Slot 1 holds the form's class, and its tile opens the form.
		tile(dash, 1).performClick();
		follow(dash, TellerActivity.class);
	}
}
