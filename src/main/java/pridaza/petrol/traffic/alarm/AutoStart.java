/*
 * After a device boot, re-registers the daily repeating alarm for every route whose time is not
 * TIME_DISABLED, since pending AlarmManager alarms do not survive a reboot.
 */
package pridaza.petrol.traffic.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.traffic.db.model.Route;

import java.util.Collection;

public class AutoStart extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			handleRouteNotifications(context);
		}
	}

	private void handleRouteNotifications(Context context) {
		DatabaseHelper helper = Utils.getHelper(context);
		RuntimeExceptionDao<Route, Long> routeDao = helper.getRouteDataDao();

		// All routes are loaded before the helper is released, so the loop below works on the
		// already loaded collection.
		Collection<Route> routes = routeDao.queryForAll();
		OpenHelperManager.releaseHelper();
		
		for (Route r : routes) {
			long time = r.getTime();
			if (time != Route.TIME_DISABLED) {
				Alarm.setAlarm(context, r.getId(), time, true);
			}
		}
	}

}
