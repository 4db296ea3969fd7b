/*
 * Shows the form that stores a new car in the local database. onCreate wires up the oil-section
 * toggle and the date field, then fills the brand spinner. Each brand selection refills the model
 * spinner. The Up item navigates back, and any other menu item runs saveVehicle. saveVehicle
 * validates the input, inserts the car and five default expense categories, and uploads when
 * online and logged in. The brands and models lists are shared with saveVehicle, which indexes
 * them by spinner position, so their order must match the spinners' lists.
 */
package pridaza.petrol.consumption;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.Dao;

import pridaza.petrol.R;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableCarBrand;
import pridaza.petrol.consumption.db.model.TableCarModel;
import pridaza.petrol.consumption.db.model.TableExpensesCategory;
import pridaza.petrol.consumption.db.model.TableUser;
import pridaza.petrol.essentials.Loader;
import pridaza.petrol.essentials.Utils;

import hirondelle.date4j.DateTime;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Activity for inserting new car to local database
 */
public class AddCarActivity extends Activity {

	private Loader mLoader;
	ProgressDialog loadingDialog;
	/**
	 * Kept in the same order as brandList, because saveVehicle looks up the brand by the spinner
	 * position.
	 */
	private List<TableCarBrand> brands;
	private List<String> brandList;
	private Spinner spinner_brand;
	private List<String> modelsList;
	/**
	 * Sorted by title just like modelsList, so model spinner position i is models.get(i).
	 */
	List<TableCarModel> models;
	private Spinner spinner_model;
	private Context holoDarkContext;
	
	private String nowString;
	
	private final String TAG = "add_vehicle";
	
	
	public AddCarActivity() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consumption_add_car);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.add_car_title);

		// Setup toggle buttons
		TextView toggleOil = (TextView) this.findViewById(R.id.oil_toggle_text);

		// Each tap flips the oil section between GONE and VISIBLE.
		toggleOil.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				LinearLayout toggleOilContent = (LinearLayout) findViewById(R.id.oil_toggle_content);
				if (toggleOilContent.getVisibility() == View.GONE) {
					toggleOilContent.setVisibility(View.VISIBLE);
				} else {
					toggleOilContent.setVisibility(View.GONE);
				}
			}
		});
		
		nowString = DateTime
				.now(TimeZone.getDefault())
				.format("YYYY-MM-DD hh:mm:ss.fff");
		 
			EditText date = (EditText) findViewById(R.id.vehicle_oil_change_last);
			// Tapping the field opens a date picker, which writes the chosen date back into the
			// field.
			date.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDatePickerDialog(v);
					
				}
			});
			
			// This also selects the first brand, so the model spinner gets filled for it.
			populateSpinners();
		
	}

	/**
	 * Rebuilds the model spinner each time a brand is chosen. The brand id is found by title, and
	 * the first match wins; with no match brandId stays 0.
	 */
	public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		 
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			spinner_model = (Spinner) findViewById(R.id.add_vehicle_model);
			modelsList = new ArrayList<String>();
			// pos indexes brandList. brandList mirrors brands, so the title lookup finds the entry
			// shown. If titles repeat, the first match wins, and if none match, brandId stays 0.
			String chosenBrand = brandList.get(pos);
			long brandId = 0;
			for(int i = 0; i < brands.size(); i++ ) {
				if(brands.get(i).getTitle().equals(chosenBrand) ){
					brandId =  brands.get(i).getId();
					break;
				}
				
			}
			models = FastDb.getPorabaCarModels(AddCarActivity.this,brandId);
			
			for(int i = 0; i<models.size(); i++) {
				modelsList.add(models.get(i).getTitle());
			}
			
			// Both lists are sorted with the same title comparison. The sort is stable and both
			// lists start in the same order, so positions still match even when titles repeat.
			Collections.sort(modelsList, new Comparator<String>() {

				@Override
				public int compare(String a, String b) {
					return a.compareTo(b);
				}
			});
			
			Collections.sort(models, new Comparator<TableCarModel>() {

				@Override
				public int compare(TableCarModel a, TableCarModel b) {
					return a.getTitle().compareTo(b.getTitle());
				}
			});
			
			
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					AddCarActivity.this, 
					android.R.layout.simple_spinner_item,  modelsList);
	 
			// Drop down layout style - list view with radio button
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	 
			// attaching data adapter to spinner
			spinner_model.setAdapter(dataAdapter);
			
		}
	 
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
	 
		}
	 
	}
	
	private void populateSpinners() {
		spinner_brand = (Spinner) findViewById(R.id.add_vehicle_brand);
		brandList = new ArrayList<String>();
		// No sorting is done here, so spinner positions match indexes into brands.
		brands = FastDb.getPorabaCarBrands(this);
		for(int i = 0; i < brands.size(); i++ ) {
			brandList.add(brands.get(i).getTitle());
			
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				this, 
				android.R.layout.simple_spinner_item, 
				brandList);
 
		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 
		// attaching data adapter to spinner
		spinner_brand.setAdapter(dataAdapter);
		
		spinner_brand.setOnItemSelectedListener(new CustomOnItemSelectedListener());
		// With no brands the spinner has no selection, and saveVehicle treats that as data not yet
		// downloaded.
		spinner_brand.setSelection(0);
		
	}
	
	private boolean saveVehicle() {
		
        // One timestamp serves as both the created and the updated value for the car and all five
        // of its categories.
        String nowTimeString = DateTime
                .now(TimeZone.getDefault())
                .format("YYYY-MM-DD hh:mm:ss.fff");       
		
		Spinner brandSpinner = (Spinner) findViewById(R.id.add_vehicle_brand);
		Spinner modelSpinner = (Spinner) findViewById(R.id.add_vehicle_model);
		Spinner gasSpinner = (Spinner) findViewById(R.id.add_vehicle_gas);
		EditText typeField = (EditText) findViewById(R.id.add_vehicle_desc);
		EditText yearField = (EditText) findViewById(R.id.vehicle_year);
		EditText ccmField = (EditText) findViewById(R.id.vehicle_ccm);
		EditText kwField = (EditText) findViewById(R.id.vehicle_kw);
		EditText oilLastField = (EditText) findViewById(R.id.vehicle_oil_change_last);
		EditText oilEverykmField = (EditText) findViewById(R.id.vehicle_oil_change_every_km);
		EditText oilEveryYearField = (EditText) findViewById(R.id.vehicle_oil_change_time);
        int fuelType = getFuelTypeFromString(gasSpinner.getSelectedItem().toString());
        
        // Brands and models are empty until the dashboard has downloaded them
        if (brandSpinner.getSelectedItemPosition() < 0 || modelSpinner.getSelectedItemPosition() < 0) {
			Toast.makeText(this, R.string.downloading_models, Toast.LENGTH_SHORT).show();
			// Returns true even though nothing is saved, because the caller ignores the result.
			return true;
        }
        // Spinner positions index straight into brands and models, which depends on the ordering
        // kept above.
        long brand = brands.get(brandSpinner.getSelectedItemPosition()).getId();
        long model = models.get(modelSpinner.getSelectedItemPosition()).getId();
        String oilLastChange = "";
        if(oilLastField.getText().toString().length() > 0) {
	        oilLastChange = oilLastField.getText().toString();
	      
	        // format: (01(.|-)01(.|-)2013)
	        oilLastChange = oilLastChange.replaceAll("\\.", "-"); 
	        // Assumes day, month and year parts; after the dots become dashes they are reordered
	        // to year-month-day. For example, "5.7.YYYY" becomes "YYYY-07-05":
	        // ("00"+"5").substring(1) gives "05", while a two-digit part like "12" stays "12".
	        String[] bd = oilLastChange.split("-"); 
	        
	        oilLastChange = bd[2] + "-"+( "00"+bd[1]).substring(bd[1].length()) + "-" + ( "00"+bd[0]).substring(bd[0].length());
        }
        
        int year = 0;
        // An empty or non-numeric field leaves the value at 0. A year, ccm or kw of 0 is rejected
        // below, but oil values of 0 are stored.
        try {
        	year = Integer.parseInt(yearField.getText().toString());
        } catch(NumberFormatException e) {}
        
        int ccm = 0;
        try {
        	ccm = Integer.parseInt(ccmField.getText().toString());
        } catch(NumberFormatException e) {}
        
        int kw = 0;
        try {
        	kw = Integer.parseInt(kwField.getText().toString());
        } catch(NumberFormatException e) {}
        
        int oilKm = 0;
        try {
        	oilKm = Integer.parseInt(oilEverykmField.getText().toString());
        } catch(NumberFormatException e) {}
        
        int oilYear = 0;
        try {
        	oilYear = Integer.parseInt(oilEveryYearField.getText().toString());
        } catch(NumberFormatException e) {}

        String type = typeField.getText().toString();
        
        // The checks run in order, so only the first missing value among year, ccm and kw is
        // reported.
        if(year == 0) {
			Toast.makeText(this, R.string.error_enter_year, Toast.LENGTH_SHORT)
			.show();
        } else if(ccm == 0) {
			Toast.makeText(this, R.string.error_enter_ccm, Toast.LENGTH_SHORT)
			.show();
        }
        else if(kw == 0) {
			Toast.makeText(this, R.string.error_enter_kw, Toast.LENGTH_SHORT)
			.show();
        } else{
			// Any exception during saving shows the error toast and keeps the form open. If a
			// category insert fails, the car row is already stored.
			try {
	
				Dao<TableCar, Long> carDao = Utils.getHelper(this).getCarDao();
	
				TableUser user = FastDb.getUser(this);
				
				TableCar newCar = new TableCar();
				newCar.setBrand_id(brand); 
				newCar.setModel_id(model); 
				newCar.setModel_info(type);
				newCar.setFuel_id(fuelType);
				newCar.setCcm(ccm);
				newCar.setYear(year);
				newCar.setKw(kw);
				newCar.setOil_lct(oilLastChange);
				newCar.setOil_ck(oilKm);
				newCar.setOil_ct(oilYear + "");
				newCar.setUser(user);
				newCar.setCreated(nowTimeString);
				newCar.setUpdated(nowTimeString);
				
				
				// The car is inserted first so the categories created next can refer to it.
				carDao.create(newCar);
				
				createCategoriesForNewCar(newCar, nowTimeString);
				
                // Uploads only with a network connection and a logged-in user; otherwise the car
                // stays only in the local database.
                if (Utils.isNetworkAvailable(this)
                        && FastDb.isUserLoggedInToPoraba(this)) {
                    PorabacomSynchronizator sync = new PorabacomSynchronizator(
                            this, user.getPoraba_username(),
                            user.getPoraba_password());
                    sync.uploadLocalData();
				}
				
				Toast.makeText(this, R.string.successfully_saved,
							Toast.LENGTH_SHORT).show();
			 
				// The screen closes only after a successful save.
				finish();
				
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.error_at_saving,
						Toast.LENGTH_SHORT).show();
			}
		}
		return true;
	}
	
	/**
	 * Creates five categories with the same timestamps, all linked to newCar. Any SQLException
	 * propagates to saveVehicle's catch.
	 */
	private void createCategoriesForNewCar(TableCar newCar, String nowTimeString) throws SQLException {
		Dao<TableExpensesCategory, Long> categoriesDao = Utils.getHelper(this).getCategoryDao();
		
		TableExpensesCategory newCategory1 = new TableExpensesCategory();
		newCategory1.setTitle(getString(R.string.new_category_title_service));
		newCategory1.setCreated(nowTimeString);
		newCategory1.setUpdated(nowTimeString);
		newCategory1.setCar(newCar);
		categoriesDao.create(newCategory1);
		
		TableExpensesCategory newCategory2 = new TableExpensesCategory();
		newCategory2.setTitle(getString(R.string.new_category_title_toll));
		newCategory2.setCreated(nowTimeString);
		newCategory2.setUpdated(nowTimeString);
		newCategory2.setCar(newCar);
		categoriesDao.create(newCategory2);
		
		TableExpensesCategory newCategory3 = new TableExpensesCategory();
		newCategory3.setTitle(getString(R.string.new_category_title_tyres));
		newCategory3.setCreated(nowTimeString);
		newCategory3.setUpdated(nowTimeString);
		newCategory3.setCar(newCar);
		categoriesDao.create(newCategory3);
		
		TableExpensesCategory newCategory4 = new TableExpensesCategory();
		newCategory4.setTitle(getString(R.string.new_category_title_carwash));
		newCategory4.setCreated(nowTimeString);
		newCategory4.setUpdated(nowTimeString);
		newCategory4.setCar(newCar);
		categoriesDao.create(newCategory4);
		
		TableExpensesCategory newCategory5 = new TableExpensesCategory();
		newCategory5.setTitle(getString(R.string.new_category_title_other));
		newCategory5.setCreated(nowTimeString);
		newCategory5.setUpdated(nowTimeString);
		newCategory5.setCar(newCar);
		categoriesDao.create(newCategory5);
	}
	
	/**
	 * Matches are exact and case-sensitive: "Diesel" gives 2, "LPG" gives 3, and any other text
	 * gives 1.
	 */
	private int getFuelTypeFromString(String fuel){
		if(fuel.equals("Diesel"))
			return 2;
		
		else if(fuel.equals("LPG"))
			return 3;

		else 
			return 1;
	}
	

	public void showDatePickerDialog(View v) {
	    DialogFragment newFragment = new DatePickerFragment(v);
	    newFragment.show(getFragmentManager(), "datePicker");
	    FlurryAgent.logEvent("Add card show date picker");
	}
	
	/**
	 * Writes the picked date into the EditText it was created with, or after a recreation into the
	 * new activity's field of the same id.
	 */
	public static class DatePickerFragment extends DialogFragment
	                            implements DatePickerDialog.OnDateSetListener {
		
		/**
		 * Null when the system recreates the fragment through the no-argument constructor;
		 * onCreateDialog then restores it.
		 */
		private EditText v;
		
			public DatePickerFragment() {}
		
			public DatePickerFragment (View v) {
				this.v = (EditText) v;
				// The field's id survives a recreation, the field itself does not
				Bundle args = new Bundle();
				args.putInt("field", v.getId());
				setArguments(args);
			}
	
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        if (v == null) {
	            // Finds the field in the current activity by the id stored in the arguments.
	            v = (EditText) getActivity().findViewById(getArguments().getInt("field"));
	        }
	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);
	
	        // Create a new instance of DatePickerDialog and return it
	        return new DatePickerDialog(getActivity(), this, year, month, day);
	    }
	
	    /**
	     * DatePicker months start at 0, hence the +1. Day and month are written without padding,
	     * and saveVehicle pads them.
	     */
	    @Override
	    public void onDateSet(DatePicker view, int year, int month, int day) {
	        // Show the chosen date as d.m.yyyy in the field
	        	v.setText(day + "." + (month+1) + "." + year);
	    }
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Every item except Up triggers a save, whatever its id.
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			FlurryAgent.logEvent("Add car up");
			
			break;
		default:
			saveVehicle();
			FlurryAgent.logEvent("Add car save");
			break;
				
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_consumption_loginscreen,
				menu);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics tracking starts here and is ended in onStop.
		Utils.startAnalyticsTracking( this);
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.endAnalyticsTracking(this);
	}

}
