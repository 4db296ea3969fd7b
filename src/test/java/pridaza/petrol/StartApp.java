/*
 * Walks the app from its launcher activity through each activity it starts, up to ten steps,
 * saving a screenshot of each. Each step builds the activity from the intent, lets the main looper
 * run for 3 s, draws the window into a bitmap written as a numbered PNG, then takes the next
 * intent started inside the app package.
 */
package pridaza.petrol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import replacement.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test; run with `mvn test -Dtest=StartApp`): the replacement server on the sample data in
 * stubs/data, then the app from its launcher intent, following each activity it starts. Saves a PNG of each
 * screen under target/start/ and prints the activities reached.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		ReplacementServer.start(new File("stubs/data"));
		File folder = new File("target/start");
		folder.mkdirs();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Stops when an activity starts nothing, or after 10 steps, so a loop between two
		// activities cannot run forever.
		for (int step = 1; intent != null && step <= 10; step++) {
			String name = intent.getComponent().getClassName();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			long end = System.currentTimeMillis() + 3000;
			// Waits 3 s of wall time while waitFor idles the looper, so server answers can arrive
			// before the picture is taken.
			waitFor(() -> System.currentTimeMillis() >= end);
			View view = activity.getWindow().getDecorView();
			// At least 1 × 1, as Bitmap.createBitmap rejects a zero width or height from a view
			// that was never laid out.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			// Named by step and class, so the files sort in the order the screens were reached.
			File png = new File(folder, step + "-" + type.getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("reached " + name + " -> " + png);
			intent = shadowOf(activity).getNextStartedActivity();
			// Intents with no component or aimed at another package, such as a browser opened by
			// the app, are printed and skipped.
			while (intent != null && (intent.getComponent() == null
					|| !intent.getComponent().getPackageName().equals(activity.getPackageName()))) {
				System.out.println("started outside the app: " + intent);
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}
	}
}
