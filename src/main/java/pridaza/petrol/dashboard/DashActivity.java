/*
 * Runs the dashboard screen, a grid of seven widget slots with a sliding module menu and a banner
 * that slides in when no network is available. onCreate builds the preferences and a Gson that
 * stores classes by name. It then starts a car brand and model import if needed, starts
 * synchronization, and builds the menu and the grid in that order. The grid's modules are kept in
 * mDashLayout, loaded from and saved to the "dash" preference as a JSON array of activity classes.
 * Each slot is a fragment tagged "dash<index>", and picking a widget swaps that fragment and saves
 * the layout. Request codes are module title ids masked to 16 bits, so returning activities can
 * refresh the widgets of their module.
 */
package pridaza.petrol.dashboard;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.j256.ormlite.dao.Dao;
import com.slidingmenu.lib.SlidingMenu;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseMulti;
import pridaza.petrol.api.petrol.consumption.CarbrandWithModels;
import pridaza.petrol.consumption.FastDb;
import pridaza.petrol.consumption.PorabacomSynchronizator;
import pridaza.petrol.consumption.db.model.TableCarBrand;
import pridaza.petrol.consumption.db.model.TableCarModel;
import pridaza.petrol.consumption.db.model.TableUser;
import pridaza.petrol.essentials.Constants;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.essentials.modules.Module;
import pridaza.petrol.essentials.modules.Widget;
import pridaza.petrol.stations.widget.MapStationDashWidgetFragment;
import pridaza.petrol.tutorials.DashTutorialActivity;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DashActivity extends FragmentActivity implements AdapterView.OnItemClickListener, Dashboard.OnItemLongClickListener {

	private static final String TAG = "DashActivityTAG";

	/**
	 * FragmentActivity only accepts request codes that fit in the lower 16 bits, so resource ids
	 * used as codes are masked first; for example 0x7f0c0012 becomes 0x0012.
	 */
	public static final int REQUEST_CODE_MASK = 0xffff;

	/**
	 * Formatted with the slot index, so slot 3 is tagged "dash3"; each slot has one tag, which is
	 * how old fragments are found and replaced.
	 */
	private static final String DASH_FRAGMENT_TAG_BASE = "dash%d";

	public static final String FROM_SLIDING_MENU_EXTRA = "from_sliding_menu_extra";

	/**
	 * One row per slot as {x, y, width, height}: [0] and [1] become pos_x and pos_y, and [2] and
	 * [3] pick the widget size from the module. Slot 0 is the 3x3 block at the origin, and a row's
	 * index is the slot index used in mDashLayout and the fragment tags.
	 */
	private static final int[][] DASH_LAYOUT = { { 0, 0, 3, 3 }, { 3, 0, 1, 1 }, { 3, 1, 1, 2}, { 0, 3, 1, 1 }, { 1, 3, 1, 1 }, { 0, 4, 2, 2}, { 2, 3, 2, 3 } };

    private FragmentManager mFragmentManager;

	private ModulesAdapter mModulesAdapter;

	private SlidingMenu mSlidingMenu;
	
	private View mNetworkView;

	private Dashboard mDashboard;
	
	private Context mHoloDarkContext;

	private SharedPreferences mPreferences;
	
	private Gson mGson;

	/**
	 * Module shown in each slot, indexed like DASH_LAYOUT; a null entry is drawn as an
	 * AddWidgetFragment placeholder.
	 */
	private Module[] mDashLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dash);

        mFragmentManager = getSupportFragmentManager();
		// create theme wrapper
		mHoloDarkContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		mGson = getGson();
		
		mNetworkView = findViewById(R.id.network);
		mNetworkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            	FlurryAgent.logEvent("Dash no network");
            }
		});

        // The import runs asynchronously through the API callback, so synchronization and the dash
        // setup below do not wait for it.
        downloadBrandAndModels();
        
        // initialize synchronization
        TableUser u = FastDb.getUser(this);
        PorabacomSynchronizator s = new PorabacomSynchronizator(this, u.getPoraba_username(), u.getPoraba_password());
        s.startSynchronization();

        // init dash
        initSlidingMenu();
        // initSlidingMenu must run first because onItemClick and onBackPressed use mSlidingMenu,
        // and initDash fills mDashLayout, which onActivityResult and widgetSelected read.
        initDash();

		//Show tutorial first time run app  is started
		boolean dashTutHasBeenShown = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("dashTutHasBeenShown", false);
		// The tutorial is started on top of the dashboard every time this flag is still false.
		if (!dashTutHasBeenShown) {
			// run once
			Intent intent = new Intent(DashActivity.this, DashTutorialActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Does nothing once FastDb reports the brands as present. Otherwise, for each brand from the
	 * API, it creates a brand row through the DAO and then inserts all of that brand's models with
	 * one raw statement.
	 */
	private void downloadBrandAndModels() {
		if (!FastDb.areBrandsDownloaded(this)) {
			PetrolApp.get()
			.getApi()
			.porabaCars(
					"Dash",
					new Request.OnApiResult<ResponseMulti<CarbrandWithModels>>() {

						@Override
						public void onApiResult(
								ResponseMulti<CarbrandWithModels> response) {
							final CarbrandWithModels[] allCarbrandsWithModels = response
									.getResult();
							final Dao<TableCarBrand, Long> brandDao = Utils
									.getHelper(DashActivity.this)
									.getCarBrandDao();
							final Dao<TableCarModel, Long> modelDao = Utils
									.getHelper(DashActivity.this)
									.getCarModelDao();
							long t = System.currentTimeMillis();
							Log.w("petrol", "Start");
							for (int i = 0; i < allCarbrandsWithModels.length; i++) {
								// A SQLException for one brand is caught inside the loop, so later
								// brands are still imported; the brand row is created before its
								// models, so it stays even if the model insert fails.
								try {
									CarbrandWithModels carb = allCarbrandsWithModels[i];

									Log.w("petrol", carb.getBrand());
									TableCarBrand b = new TableCarBrand();
									b.setId(carb.getId());
									b.setTitle(carb.getBrand());
									brandDao.create(b);

									String query = "INSERT INTO carModel (_id, title, tableCarBrand) ";
									// parameter ?1 holds the brand id shared by all selects
									List<String> args = new ArrayList<String>();
									args.add(String.valueOf(b.getId()));
									int j = 0;
									for (Map.Entry pairs : carb.getTypes()
											.entrySet()) {
										// Placeholder numbers come from args.size() before the
										// pair is added. For brand 5 with types {10:"m1",
										// 11:"m2"}, args ends as ["5","10","m1","11","m2"] and the
										// query as "INSERT INTO carModel (_id, title,
										// tableCarBrand)  SELECT ?2,?3,?1 UNION SELECT ?4,?5,?1".
										String select = " SELECT ?" + (args.size() + 1)
												+ ",?" + (args.size() + 2) + ",?1";
										if (j == 0) {
											query += select;
										} else {
											query += " UNION" + select;
										}
										args.add(String.valueOf(pairs.getKey()));
										args.add(String.valueOf(pairs.getValue()));

										j++;
									}
									// All of a brand's models go in with one executeRaw call
									// instead of one DAO create per model.
									modelDao.executeRaw(query, args.toArray(new String[args.size()]));
								} catch (SQLException e) {
									e.printStackTrace();
								}

							}
							Log.w("petrol",
									"Import brandov in modelov: "
											+ (System.currentTimeMillis() - t));
						}
					}, new Request.OnApiError() {

						@Override
						public void onApiError(pridaza.petrol.api.Error error) {
						}
					});
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the module's activity without an animation, marks it as launched from the menu and
		// uses its masked title as request code, so onActivityResult can match it back to the
		// module.
		final Module item = mModulesAdapter.getItem(position);

        Intent intent = new Intent(this, item.getActivity());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(DashActivity.FROM_SLIDING_MENU_EXTRA, true);
		startActivityForResult(intent, item.getTitle() & DashActivity.REQUEST_CODE_MASK);
		FlurryAgent.logEvent("Dash module list item");
		mSlidingMenu.toggle(true);
	}

	@Override
	public void onItemLongClick(View child) {
		// The child's tag holds its slot index as an Integer, and its Dashboard layout params give
		// the slot size; both are handed to the widget picker dialog.
		final Dashboard.LayoutParams params = (Dashboard.LayoutParams) child.getLayoutParams();
		final FragmentTransaction ft = mFragmentManager.beginTransaction();
        final Fragment fr = mFragmentManager.findFragmentByTag("dialog");
        // Any existing "dialog" fragment is removed in the same transaction that shows the new
        // one, so only one picker is open at a time.
        if (fr != null) {
            ft.remove(fr);
        }
        final WidgetDialogFragment dialog = WidgetDialogFragment.getInstance((Integer) child.getTag(), params.getCols(), params.getRows());
        dialog.show(ft, "dialog");
		FlurryAgent.logEvent("Dash module change");
	}

	@Override 
	protected void onResume() {
		super.onResume();
		// The network banner is checked again on every resume, so it reflects changes made while
		// the activity was away, such as in the settings screen opened from the banner.
		handleNetworkNotification();
	}

	public void widgetSelected(final int index, final Module module) {
		widgetSelected(index, module, true);
	}

	/**
	 * Stores the module for the slot first, then asks it for a widget of this slot's size. If it
	 * offers none, only the in-memory entry changes, with no save and no fragment swap.
	 */
	public void widgetSelected(final int index, final Module module, final boolean updateMap) {
		mDashLayout[index] = module;
		final Widget widget = module.getWidget(DASH_LAYOUT[index][2], DASH_LAYOUT[index][3]);
		if (widget != null) {
            int currentMapIndex = -1;
			if (widget.getWidget().equals(MapStationDashWidgetFragment.class)) {
				// When a map widget is chosen, another slot already showing a map is cleared, so
				// the saved layout records it as empty and it is refilled with a placeholder
				// below.
				currentMapIndex = getMapWidgetIndex(index);
				if (currentMapIndex != -1) {
					mDashLayout[currentMapIndex] = null;
				}
			}

			// The layout is saved before the fragments are swapped, so the preference already
			// holds the new choice even if no fragment can be created.
			saveDashLayout(mDashLayout);
			final WidgetFragment fragment = Utils.newInstance(widget.getWidget());
			if (fragment != null) {
				final FragmentTransaction ft = mFragmentManager.beginTransaction();
				Bundle args = new Bundle();
				args.putInt("child_id", index);
				// As in addWidgets, the widget width goes under "rows" and the height under
				// "cols"; keep both places in step.
				args.putInt("rows", widget.getWidth());
				args.putInt("cols", widget.getHeight());
				args.putInt("pos_x", DASH_LAYOUT[index][0]);
				args.putInt("pos_y", DASH_LAYOUT[index][1]);
				args.putInt("request", module.getTitle()& DashActivity.REQUEST_CODE_MASK);
				fragment.setArguments(args);
                Fragment oldFragment = mFragmentManager.findFragmentByTag(String.format(DASH_FRAGMENT_TAG_BASE, index));
                ft.remove(oldFragment);
				// Re-adding under the same tag keeps later findFragmentByTag lookups for this slot
				// working.
				ft.add(mDashboard.getId(), fragment, String.format(DASH_FRAGMENT_TAG_BASE, index));
                if (currentMapIndex != -1) {
                    // The cleared map slot gets an AddWidgetFragment sized to that slot from
                    // DASH_LAYOUT.
                    final Widget mapWidget = new Widget(AddWidgetFragment.class, DASH_LAYOUT[currentMapIndex][2], DASH_LAYOUT[currentMapIndex][3]);
                	final WidgetFragment mapFragment = Utils.newInstance(mapWidget.getWidget());
    				Bundle argsMap = new Bundle();
    				argsMap.putInt("child_id", currentMapIndex);
    				argsMap.putInt("rows", mapWidget.getWidth());
    				argsMap.putInt("cols", mapWidget.getHeight());
    				argsMap.putInt("pos_x", DASH_LAYOUT[currentMapIndex][0]);
    				argsMap.putInt("pos_y", DASH_LAYOUT[currentMapIndex][1]);
    				argsMap.putInt("request", module.getTitle()& DashActivity.REQUEST_CODE_MASK);
                    mapFragment.setArguments(argsMap);
                    Fragment oldMapFragment = mFragmentManager.findFragmentByTag(String.format(DASH_FRAGMENT_TAG_BASE, currentMapIndex));
                    ft.remove(oldMapFragment);
					ft.add(mDashboard.getId(), mapFragment, String.format(DASH_FRAGMENT_TAG_BASE, currentMapIndex));
				}
				
				// A single commit applies the new widget and the map slot's placeholder together.
				ft.commit();
			}			
		}
	}	

	@Override
	public void onBackPressed() {
		// Back first closes an open sliding menu and leaves the activity only when the menu is
		// already closed.
		if (mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.toggle();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Takes a View so it can serve as an onClick handler declared in a layout.
	 */
	public void toggle(final View view) {
		mSlidingMenu.toggle();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		// A locale change from the settings module starts a new dashboard and finishes this one,
		// so the grid and menu are rebuilt.
		case R.string.module_settings & REQUEST_CODE_MASK:
			// When the settings module reports a locale change, the dashboard is
			// started again and this instance finished, so everything is rebuilt.
			if(data != null && data.getBooleanExtra("locale_changed", false)) {
				final Intent intent = new Intent(this, DashActivity.class);
				startActivity(intent);
				finish();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			// refresh the dash widgets of the module that returned the result
			for (Module m : Constants.MODULES) {
				if ((m.getTitle() & REQUEST_CODE_MASK) == requestCode) {
					for (int i = 0; i < mDashLayout.length; ++i) {
						if (mDashLayout[i] != null && mDashLayout[i].equals(m)) {
							final int index = i;
							final Module module = m;
							// The rebuild is posted to the main looper instead of committing a
							// fragment transaction directly inside onActivityResult.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									widgetSelected(index, module, false);
								}
							});
						}
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// analytics tracking
		FlurryAgent.setLogLevel(Log.VERBOSE);
		Utils.startAnalyticsTracking(this);
		FlurryAgent.onPageView();
	}

	@Override 
	protected void onStop() {
		super.onStop();
		// ends analytics module
		Utils.endAnalyticsTracking(this);
	}

    /**
     * The menu is attached to the whole window and slides in from the left; its list uses this
     * activity as click listener, so onItemClick handles module choices.
     */
    private void initSlidingMenu() {
        // initialize sliding menu
		mSlidingMenu = new SlidingMenu(mHoloDarkContext);
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		mSlidingMenu.setMenu(R.layout.activity_dash_menu);

		final ListView modulesList = (ListView) mSlidingMenu.findViewById(R.id.list);
		mModulesAdapter = new ModulesAdapter(mHoloDarkContext);
		modulesList.setAdapter(mModulesAdapter);
		modulesList.setOnItemClickListener(this);
    }

	/**
	 * Returns the first slot other than index whose module gives a MapStationDashWidgetFragment at
	 * that slot's size, or -1. For example, if slot 6 shows a map and slot 0 is being changed, it
	 * returns 6.
	 */
	private int getMapWidgetIndex(final int index) {
		for (int i = 0; i < mDashLayout.length; ++i) {
			if (index != i && mDashLayout[i] != null) {
				final Widget widget = mDashLayout[i].getWidget(
						DASH_LAYOUT[i][2], DASH_LAYOUT[i][3]);
				if (widget != null
						&& widget.getWidget().equals(
								MapStationDashWidgetFragment.class)) {
					return i; // already exists
				}
			}
		}
		return -1;
	}

	private void handleNetworkNotification() {
		final boolean networkAvailable = Utils.isNetworkAvailable(this);
		animateNoNetwork(!networkAvailable);
	}

	private void animateNoNetwork(final boolean in) {
		// Returns early when the banner is already visible for a show request or gone for a hide
		// request, so repeated resumes start no new animation.
		if ((in && mNetworkView.getVisibility() == View.VISIBLE) || (!in && mNetworkView.getVisibility() == View.GONE)) {
			return;
		}
		
		// have a delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mNetworkView.setVisibility(View.VISIBLE);
				mNetworkView.invalidate();
				final ViewTreeObserver observer = mNetworkView.getViewTreeObserver();
				observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// The listener removes itself so the slide runs once per call.
						mNetworkView.getViewTreeObserver().removeOnPreDrawListener(this);
						ObjectAnimator slide = null;
						if(in) {
							// Showing slides Y from minus the banner height to 0, so it drops in
							// from above the top edge.
							slide = ObjectAnimator.ofFloat(mNetworkView, View.Y, -mNetworkView.getHeight(), 0);
							slide.setInterpolator(new DecelerateInterpolator());
						} else {
							slide= ObjectAnimator.ofFloat(mNetworkView, View.Y, 0, -mNetworkView.getHeight());
							slide.setInterpolator(new AccelerateInterpolator());
							slide.addListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									// Hiding sets GONE only after the slide ends, which is the
									// state the early-return check above tests for.
									mNetworkView.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationCancel(Animator animation) {
								}

								@Override
								public void onAnimationRepeat(Animator animation) {
								}
							});
						}
						slide.start();
						// Returning false cancels the current frame's draw, so the banner is not
						// drawn at its final position before the slide starts.
						return false;
					}
				});
			}
		}, 1000);
	} 
	
	private void initDash() {
		mDashboard = (Dashboard) findViewById(R.id.dash);
		mDashboard.setItemLongClickListener(this);
		// Needs mDashboard set first, because addWidgets adds every fragment into the container
		// with mDashboard's id.
		addWidgets();
	}

	/**
	 * Loads the layout, then in one transaction removes any fragment already under each slot's
	 * tag, for example one restored with the activity, and adds a fresh one. Empty slots, and
	 * modules with no widget for the slot size, get an AddWidgetFragment.
	 */
	private void addWidgets() {
	   mDashLayout = getDashLayout();
		
	    final FragmentTransaction ft = mFragmentManager.beginTransaction();
		for (int i = 0; i < mDashLayout.length; i++) {
		    Fragment old = mFragmentManager.findFragmentByTag(String.format(DASH_FRAGMENT_TAG_BASE, i));
		    if (old != null) {
                ft.remove(old);
            }
			Widget widget = null;
			if (mDashLayout[i] != null) {
				widget = mDashLayout[i].getWidget(DASH_LAYOUT[i][2], DASH_LAYOUT[i][3]);
			}
			
			if (widget == null) {
				widget = new Widget(AddWidgetFragment.class, DASH_LAYOUT[i][2], DASH_LAYOUT[i][3]);
			}
			
			final Fragment fragment = Utils.newInstance(widget.getWidget());
			Bundle args = new Bundle();
			args.putInt("child_id", i);
			args.putInt("rows", widget.getWidth());
			args.putInt("cols", widget.getHeight());
			args.putInt("pos_x", DASH_LAYOUT[i][0]);
			args.putInt("pos_y", DASH_LAYOUT[i][1]);
			// An empty slot gets request 0; a filled one gets the module's title id here.
			args.putInt("request", mDashLayout[i] == null ? 0 : mDashLayout[i].getTitle());
			fragment.setArguments(args);
			ft.add(mDashboard.getId(), fragment, String.format(DASH_FRAGMENT_TAG_BASE, i));				
		}
		ft.commit();
	}
	
	/**
	 * Maps each stored class to the first module in Constants.MODULES with that activity, keeping
	 * it only if the module supports the language and country indexes stored as strings in
	 * preferences, default "0". Slots without a match or filtered out stay null and show a
	 * placeholder.
	 */
	private Module[] getDashLayout() {
		final String jsonPrefs = mPreferences.getString("dash", null);
		final int lang = Integer.parseInt(mPreferences.getString("language", "0"));
		final int country = Integer.parseInt(mPreferences.getString("country", "0"));		
		if (jsonPrefs != null) {
			try {
				Class[] data = mGson.fromJson(jsonPrefs, Class[].class);
				Module[] modules = new Module[data.length];
				for (int i = 0; i < data.length; ++i) {
					Class c = data[i];
					for (Module m : Constants.MODULES) {
						if (m.getActivity().equals(c)) {
							if (m.isLang(Constants.LANGS_BIN[lang]) && (m.isCountry(Constants.COUNTRIES_BIN[country]))) {
								modules[i] = m;
							}
							break;
						}
					}
				}
				return modules;
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error parsing dashboard json data");
			}
		} 
		return getDefaultLayout();
	}
	
	/**
	 * Stores each slot's activity class, or null for an empty slot; Gson writes nulls inside
	 * arrays, so slot positions are kept.
	 */
	private void saveDashLayout(final Module[] dashLayout) {
		Class[] classes = new Class[dashLayout.length];
		for (int i = 0; i < dashLayout.length; ++i) {
			if (dashLayout[i] != null) {
				classes[i] = dashLayout[i].getActivity();
			}
		}
		final String jsonLayout = mGson.toJson(classes);
		final SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("dash", jsonLayout);
		// commit writes synchronously, so the saved layout is in place before the fragments are
		// swapped.
		editor.commit();
	}
	
	/**
	 * Writes a class as {"class_name": "<fully qualified name>"} and reads it back with
	 * Class.forName; an unknown name becomes a JsonParseException, which getDashLayout catches.
	 */
	private class ClassAdapter implements JsonDeserializer<Class>, JsonSerializer<Class> {
		private static final String KEY_CLASS_NAME = "class_name";

		@Override
		public JsonElement serialize(Class aClass, Type type,
				JsonSerializationContext jsonSerializationContext) {
			final JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty(KEY_CLASS_NAME, aClass.getName());
			return jsonObject;
		}

		@Override
		public Class deserialize(JsonElement jsonElement, Type type,
				JsonDeserializationContext jsonDeserializationContext)
				throws JsonParseException {
			try {
				return Class.forName(jsonElement.getAsJsonObject()
						.get(KEY_CLASS_NAME).getAsString());
			} catch (ClassNotFoundException e) {
				throw new JsonParseException("Class not found exception");
			}
		}
	}
	
	private Gson getGson() {
    	final GsonBuilder builder = new GsonBuilder();
    	// Registered for Class.class, so the Class[] in the layout JSON is written and read
    	// through ClassAdapter.
    	builder.registerTypeAdapter(Class.class, new ClassAdapter());
    	return builder.create();
	}
	
	/**
	 * Seven fixed modules, one per DASH_LAYOUT slot in order, for example MODULES[6] in the 3x3
	 * slot 0. Unlike a stored layout, these are not filtered by language or country.
	 */
	private static final Module[] getDefaultLayout() {
		Module[] def = {
			    Constants.MODULES[6],
				Constants.MODULES[2],
				Constants.MODULES[3],
				Constants.MODULES[7],
				Constants.MODULES[9], 
				Constants.MODULES[0],
				Constants.MODULES[4]
		};
		return def;
	}
	
}
