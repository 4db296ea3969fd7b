/*
 * Opens the changed prices screen with a GasPrices parsed from JSON in the same shape a price push
 * carries. It then checks each table row: the fuel label, the old and new price to three decimals
 * with a euro sign, and the difference, coloured by its sign.
 */
package pridaza.petrol.stations;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pridaza.petrol.R;
import pridaza.petrol.gas_prices.ChangedPricesActivity;
import pridaza.petrol.push.model.GasPrices;

import static org.junit.Assert.assertEquals;

public class ChangedPricesTest extends StationsTest {

	@Test
	public void showsOldNewAndTheDifferenceColouredBySign() {
		chosen(1, 0);
		// The underscore naming policy maps old_price and new_price onto the model's camel-case
		// fields.
		GasPrices prices = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
				.fromJson("{\"prices\": [{\"name\": \"gas95\", \"old_price\": 1.45, \"new_price\": 1.47},"
						+ " {\"name\": \"diesel\", \"old_price\": 1.41, \"new_price\": 1.395},"
						+ " {\"name\": \"lpg\", \"old_price\": 0.737, \"new_price\": 0.737}]}", GasPrices.class);
		// as the price push's notification and the push history start it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangedPricesActivity.class).putExtra("gas_prices", prices);
		ChangedPricesActivity activity = Robolectric.buildActivity(ChangedPricesActivity.class, intent).setup().get();
		TableLayout table = (TableLayout) activity.findViewById(R.id.table);
		assertEquals(3, table.getChildCount());

		TableRow rise = (TableRow) table.getChildAt(0);
		assertEquals("Petrol 95", text(rise, R.id.gas));
		assertEquals("1.450 €", text(rise, R.id.old_price));
		assertEquals("1.470 €", text(rise, R.id.new_price));
		// 1.47 minus 1.45 is +0.020, and a rise is coloured state_closed.
		assertEquals("+0.020 €", text(rise, R.id.diff));
		assertEquals(activity.getResources().getColor(R.color.state_closed), ((TextView) rise.findViewById(R.id.diff)).getCurrentTextColor());

		TableRow drop = (TableRow) table.getChildAt(1);
		assertEquals("Diesel", text(drop, R.id.gas));
		// 1.395 minus 1.41 is -0.015, and a fall is coloured state_opened.
		assertEquals("-0.015 €", text(drop, R.id.diff));
		assertEquals(activity.getResources().getColor(R.color.state_opened), ((TextView) drop.findViewById(R.id.diff)).getCurrentTextColor());

		TableRow same = (TableRow) table.getChildAt(2);
		TextView unchanged = (TextView) same.findViewById(R.id.diff);
		assertEquals("0.000 €", unchanged.getText().toString());
		// No change gives 0.000 with no sign, in the same colour as the old price text, so no
		// state colour is applied.
		assertEquals(((TextView) same.findViewById(R.id.old_price)).getCurrentTextColor(), unchanged.getCurrentTextColor());
	}
}
