/*
 * Robolectric tests of fuel consumption: entries are written to the local database, then either
 * the hub's fuel page is read or ConsumptionCalculator is run directly. They cover the average,
 * distance, money and per-entry values across partial fill-ups, a first fill-up, odometer readings
 * and a foreign currency.
 */
package pridaza.petrol.consumption;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.TableLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pridaza.petrol.R;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableConsumptionEntry;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.view.ConsumptionGraph;

import static org.junit.Assert.assertEquals;

public class CalculatorTest extends ConsumptionAppTest {

	/** The fuel page shows the average, the money, the cost per 100 km and each entry's value. */
	@Test
	public void fuelPageShowsTheCalculatedConsumption() throws Exception {
		TableCar car = car(5, 101, 1, 0);
		fuel(car, "2014-01-10", 40, 500, 1, 1.5f);
		fuel(car, "2014-02-10", 20, 300, 2, 1.5f);
		fuel(car, "2014-03-10", 15, 200, 1, 1.6f);
		ReportsActivity hub = openHub();
		View page = hub.getWindow().getDecorView();

		// Expected figures: 75 L over 1000 km is 7.5 L/100 km; the money is 40 × 1.5 + 20 × 1.5 +
		// 15 × 1.6 = 114; and 114 over 1000 km is 11.4 per 100 km.
		assertEquals("7.5", text(page, R.id.consumption));
		assertEquals("114.0", text(page, R.id.total_cost));
		assertEquals("11.4", text(page, R.id.cost_of_driving));
		TableLayout rows = (TableLayout) hub.findViewById(R.id.list);
		assertEquals(3, rows.getChildCount());
		// Rows are newest first; the 20 L entry shows "/" and its amounts join the next one: (20 +
		// 15) / (300 + 200) × 100 = 7.0.
		assertRow(rows.getChildAt(0), "10.03.2014", "200 km", "15.0 L", "7.0 L/100km");
		assertRow(rows.getChildAt(1), "10.02.2014", "300 km", "20.0 L", "/");
		assertRow(rows.getChildAt(2), "10.01.2014", "500 km", "40.0 L", "8.0 L/100km");

		// The chart's bars stand on the bottom of its drawing area, inside its padding.
		ConsumptionGraph chart = (ConsumptionGraph) hub.findViewById(R.id.chart_view);
		final List<Float> bottoms = new ArrayList<Float>();
		// A Canvas that only records the bottom of each rectangle drawn, so the bars' positions
		// can be checked without pixels.
		chart.draw(new Canvas() {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				bottoms.add(bottom);
			}
		});
		float base = chart.getHeight() - chart.getPaddingBottom();
		assertEquals(Arrays.asList(base, base), bottoms);
	}

	/** With no distance yet (a first fill-up by the odometer) there is no cost per km, on the page or the tile. */
	@Test
	public void noDistanceYetGivesNoCostPerKm() throws Exception {
		TableCar car = car(5, 101, 1, 0);
		odometer(fuel(car, "2014-01-01", 30, 0, 1, 1.5f), 10000);
		assertEquals("/", text(openHub().getWindow().getDecorView(), R.id.cost_of_driving));
		// The reports tile sits in the first of seven slots, and the rest are passed as null.
		DashActivity dash = dashboard(ReportsActivity.class, null, null, null, null, null, null);
		View tile = tile(dash, 0);
		assertEquals("/", text(tile, R.id.eur));
		assertEquals("/", text(tile, R.id.eur_per));
	}

	private static void assertRow(View row, String date, String km, String litres, String per100) {
		assertEquals(date, text(row, R.id.date));
		assertEquals(km, text(row, R.id.km));
		assertEquals(litres, text(row, R.id.l));
		assertEquals(per100, text(row, R.id.per100));
	}

	/** Odometer readings give the distances; the first reading is only the baseline; money is in euros. */
	@Test
	public void odometerReadingsGiveTheDistanceFromTheFirstReading() throws Exception {
		TableCar car = car(5, 101, 1, 0);
		odometer(fuel(car, "2014-01-01", 30, 0, 1, 1.5f), 10000);
		// Fuel paid in another currency: 11.25 per litre at a rate of 7.5 is 1.5 in euros, so 40 L
		// cost 60.
		TableConsumptionEntry kuna = odometer(fuel(car, "2014-02-01", 40, 0, 1, 11.25f), 10500);
		kuna.setExchange_rate(7.5f);
		db().getConsumptionDao().update(kuna);

		CalculatedConsumption cc = new ConsumptionCalculator(RuntimeEnvironment.getApplication(), car.getId()).getConsumptions();
		// The first reading is only the base, so its 30 L and their money are left out: 40 L over
		// 10500 − 10000 = 500 km gives 8.0.
		assertEquals(8.0f, cc.getAverage(), 0.001f);
		assertEquals(500, cc.getKms());
		assertEquals(60f, cc.getMoney(), 0.01f);
		// The value's getKmRel gives the reading 10500, not the 500 km distance.
		assertEquals(10500, cc.getValues().get(0).getKmRel());
		assertEquals(8.0f, cc.getValues().get(0).getValue(), 0.001f);
	}

	/** Each odometer reading is the base of the distances after it, and one after the first entry counts. */
	@Test
	public void eachOdometerReadingIsTheNewBase() throws Exception {
		TableCar car = car(5, 101, 1, 0);
		odometer(fuel(car, "2014-01-01", 30, 0, 1, 1.5f), 10000);
		fuel(car, "2014-02-01", 40, 500, 1, 1.5f);
		odometer(fuel(car, "2014-03-01", 40, 0, 1, 1.5f), 11000);
		fuel(car, "2014-04-01", 32, 400, 1, 1.5f);
		odometer(fuel(car, "2014-05-01", 32, 0, 1, 1.5f), 11800);
		CalculatedConsumption cc = new ConsumptionCalculator(RuntimeEnvironment.getApplication(), car.getId()).getConsumptions();
		// 11800 − 10000 = 1800 km in all; the trip meter's 400 km adds to the 11000 reading, so
		// the last entry covers 11800 − 11400 = 400 km, and 32 L gives 8.0.
		assertEquals(1800, cc.getKms());
		assertEquals(8.0f, cc.getValues().get(0).getValue(), 0.001f);

		// A new car: its first fill-up by the trip meter, the next by the odometer.
		TableCar fresh = car(12, 301, 2, 0);
		fuel(fresh, "2014-01-01", 40, 500, 1, 1.5f);
		odometer(fuel(fresh, "2014-02-01", 35, 0, 1, 1.5f), 1000);
		cc = new ConsumptionCalculator(RuntimeEnvironment.getApplication(), fresh.getId()).getConsumptions();
		// The trip meter's 500 km count from zero, so the reading 1000 covers 500 km: 35 L gives
		// 7.0, and all 75 L at 1.5 cost 112.5.
		assertEquals(1000, cc.getKms());
		assertEquals(112.5f, cc.getMoney(), 0.01f);
		assertEquals(7.0f, cc.getValues().get(0).getValue(), 0.001f);
	}

	private static TableConsumptionEntry odometer(TableConsumptionEntry e, long km) throws Exception {
		// Turns an entry into an odometer reading (type 0, absolute km set, km_rel -1) and saves
		// it at once; it returns the entry, so calls chain with fuel.
		e.setKm_type(0);
		e.setKm_abs(km);
		e.setKm_rel(-1);
		db().getConsumptionDao().update(e);
		return e;
	}

	/** A first fill-up costs money and has its own value, but stays out of the average. */
	@Test
	public void firstFillUpStaysOutOfTheAverage() throws Exception {
		TableCar car = car(5, 101, 1, 0);
		fuel(car, "2014-01-01", 45, 700, 0, 1.5f);
		fuel(car, "2014-02-01", 40, 500, 1, 1.5f);

		CalculatedConsumption cc = new ConsumptionCalculator(RuntimeEnvironment.getApplication(), car.getId()).getConsumptions();
		// The first fill-up's 45 L and 700 km stay out of the average (40 / 500 × 100 = 8.0) but
		// count in the distance of 1200 km and in the money, 45 × 1.5 + 40 × 1.5 = 127.5.
		assertEquals(8.0f, cc.getAverage(), 0.001f);
		assertEquals(1200, cc.getKms());
		assertEquals(127.5f, cc.getMoney(), 0.01f);
		// Values are newest first, so index 1 is the first fill-up, about 6.43.
		assertEquals(45f / 700 * 100, cc.getValues().get(1).getValue(), 0.001f);
	}
}
