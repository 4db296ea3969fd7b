package pridaza.petrol.promo;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import pridaza.petrol.R;
import pridaza.petrol.actions.ActionActivity;
import pridaza.petrol.actions.ActionsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ActionsTest extends PromoBase {

	private static final String ACTIONS = "{\"SI\":[{\"title\":\"Coffee for 1 euro\",\"img\":\"coffee.png\",\"duration\":\"1. 6. - 30. 6.\",\"body\":\"Any coffee to go.\"}],"
			+ "\"HR\":[{\"title\":\"Double points\",\"img\":\"points.png\",\"duration\":\"1. 6. - 14. 6.\"}]}";

	private void putImage(String name) {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		server.put("images/" + name, png.toByteArray());
	}

	@Test
	public void gridShowsTheMarketsPromotionsAndATapOpensOne() {
		server.put("sales-actions.json", ACTIONS);
		putImage("coffee.png");
		ActionsActivity actions = open(0, ActionsActivity.class);
		GridView grid = actions.findViewById(R.id.grid);
		waitFor(() -> grid.getChildCount() > 0);
		assertEquals(1, grid.getCount());
		View item = grid.getChildAt(0);
		ImageView image = item.findViewById(R.id.image);
		assertEquals("Coffee for 1 euro", ((TextView) item.findViewById(R.id.title)).getText().toString());
		assertEquals("1. 6. - 30. 6.", ((TextView) item.findViewById(R.id.date)).getText().toString());
		waitFor(() -> image.getDrawable() != null);
		assertTrue(server.log().contains("POST /petrol/sales-actions {market=SI}"));

		grid.performItemClick(item, 0, 0);
		ActionActivity action = follow(actions, ActionActivity.class);
		assertEquals("Coffee for 1 euro", ((TextView) action.findViewById(R.id.title)).getText().toString());
		assertEquals("Any coffee to go.", ((TextView) action.findViewById(R.id.body)).getText().toString());
		waitFor(() -> ((ImageView) action.findViewById(R.id.image)).getDrawable() != null);
	}

	@Test
	public void noPromotionsShowTheirMessage() {
		server.put("sales-actions.json", "{\"SI\":[]}");
		ActionsActivity actions = open(0, ActionsActivity.class);
		TextView message = actions.findViewById(R.id.message);
		waitFor(() -> message.isShown());
		assertEquals(actions.getString(R.string.actions_no_actions_available), message.getText().toString());
	}

	@Test
	public void aTapOnTheErrorTriesAgain() {
		ActionsActivity actions = open(0, ActionsActivity.class);
		View error = actions.findViewById(R.id.message_frame);
		waitFor(() -> error.isShown());
		server.put("sales-actions.json", ACTIONS);
		error.performClick();
		GridView grid = actions.findViewById(R.id.grid);
		waitFor(() -> grid.getCount() == 1);
		assertTrue(!error.isShown());
	}
}
