/*
 * Shows car brand, model and fuel spinners for the user's default car, loading brands and models
 * through FastDb. On creation the brand spinner is filled and given a selection listener, then
 * preselectSpinners selects the default car's brand, model and fuel and fills the model spinner
 * for that brand. Later brand changes go to CustomOnItemSelectedListener, which reloads and
 * re-sorts the models for the chosen brand. The brandPreselected flag, shared by both paths,
 * decides whether the listener's first callback rebuilds the model spinner or is skipped.
 */
package pridaza.petrol.consumption;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import pridaza.petrol.R;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableCarBrand;
import pridaza.petrol.consumption.db.model.TableCarModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OthersExpensesFragment extends TitleFragment {

	/**
	 * Brand rows in the order FastDb returns them; brandList holds their titles at the same
	 * indices, so a spinner position maps back to a row.
	 */
	private List<TableCarBrand> brands;
	private List<String> brandList;
	private List<String> modelsList;
	/**
	 * Model rows for the current brand, sorted by title so each index lines up with the same
	 * position in the sorted modelsList.
	 */
	List<TableCarModel> models;
	private Spinner spinner_brand;
	private Spinner spinner_model;
	private Spinner spinner_fuel;

	/**
	 * Stays false while a default car's model selection must survive the spinner's first selection
	 * callback; set true once that callback has passed, or at once when there is no default car.
	 */
	boolean brandPreselected = false;

	public static OthersExpensesFragment newInstance(String title) {
		OthersExpensesFragment fragment = new OthersExpensesFragment();
		Bundle args = new Bundle();
		setTitle(args, title);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_others_consumption_layout,
				container, false);

		populateSpinners(v);

		return v;
	}

	private void populateSpinners(View v) {
		spinner_brand = (Spinner) v.findViewById(R.id.spinner_brand);
		spinner_model = (Spinner) v.findViewById(R.id.spinner_model);
		spinner_fuel = (Spinner) v.findViewById(R.id.spinner_fuel);

		brandList = new ArrayList<String>();
		brands = FastDb.getPorabaCarBrands(getActivity());

		for (int i = 0; i < brands.size(); i++) {
			brandList.add(brands.get(i).getTitle());
		}

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, brandList);

		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Set the adapter to first spinner
		spinner_brand.setAdapter(dataAdapter);

		// And attach listener
		spinner_brand
				.setOnItemSelectedListener(new CustomOnItemSelectedListener());

		preselectSpinners();
	}

	/**
	 * Returns true only when a default car exists. With a car, brand, model and fuel are selected
	 * from its ids, falling back to position 0 for a brand or model that isn't found; without one,
	 * only the first brand is selected and the listener is left to load its models.
	 */
	private boolean preselectSpinners() {

		boolean result = false;

		TableCar usersCar = FastDb.getDefaultCar(getActivity());

		if (usersCar != null) {

			int posBrand = 0;
			int posModel = 0;
			int posFuel;

			// Storing position for preselected brand
			for (int i = 0; i < this.brands.size(); i++) {
				if (this.brands.get(i).getId() == usersCar.getBrand_id()) {
					posBrand = i;
					break;
				}
			}

			spinner_brand.setSelection(posBrand);

			posFuel = (int) usersCar.getFuel_id();

			// Getting car models for default car
			this.modelsList = new ArrayList<String>();
			this.models = FastDb.getPorabaCarModels(getActivity(),
					usersCar.getBrand_id());

			for (int i = 0; i < this.models.size(); i++) {
				this.modelsList.add(this.models.get(i).getTitle());
			}

			// Sorting models that matches selected brand
			Collections.sort(this.modelsList, new Comparator<String>() {
				public int compare(String m1, String m2) {
					return m1.compareTo(m2);
				}
			});

			// Sorted with the same title comparison as modelsList, so the model found below at
			// index posModel is the title shown at that spinner position; for example titles B, A
			// become A, B in both lists, and a car with model B gets position 1.
			Collections.sort(models, new Comparator<TableCarModel>() {
				public int compare(TableCarModel m1, TableCarModel m2) {
					return m1.getTitle().compareTo(m2.getTitle());
				}
			});

			// Storing position for preselected model
			for (int i = 0; i < this.models.size(); i++) {
				if (this.models.get(i).getId() == usersCar.getModel_id()) {
					posModel = i;
					break;
				}
			}

			// Defining model spinner adapter and settings models
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					this.modelsList);
			// Drop down layout style - list view with radio button
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// Set the adapter to model spinner
			this.spinner_model.setAdapter(dataAdapter);

			// Setting preselected values
			spinner_model.setSelection(posModel);
			spinner_fuel.setSelection(posFuel - 1); // fuel ids start at 1,
													// spinner positions at 0

			result = true;
		} else {

			// No default car: let the first selection callback load the models for the brand at
			// position 0.
			brandPreselected = true;
			spinner_brand.setSelection(0);

		}

		return result;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int pos,
				long id) {

			// With a default car, the first callback only sets the flag, leaving the model adapter
			// and selection made in preselectSpinners intact; every later brand choice rebuilds
			// the model list.
			if (brandPreselected) {

				int i;
				long brandId = 0;
				spinner_model = (Spinner) getActivity().findViewById(
						R.id.spinner_model);
				String chosenBrand = brandList.get(pos);

				// Searching for brand ID in list of brands
				for (i = 0; i < brands.size(); i++) {
					// Brands are matched by title, so duplicate titles resolve to the first row;
					// if none matches, brandId stays 0 and models are requested for id 0.
					if (brands.get(i).getTitle().equals(chosenBrand)) {
						brandId = brands.get(i).getId();
						break;
					}
				}

				// Getting car models
				modelsList = new ArrayList<String>();
				models = FastDb.getPorabaCarModels(getActivity(), brandId);

				for (i = 0; i < models.size(); i++) {
					modelsList.add(models.get(i).getTitle());
				}

				// Sorting models that matches selected brand
				Collections.sort(modelsList, new Comparator<String>() {
					public int compare(String m1, String m2) {
						return m1.compareTo(m2);
					}
				});

				Collections.sort(models, new Comparator<TableCarModel>() {
					public int compare(TableCarModel m1, TableCarModel m2) {
						return m1.getTitle().compareTo(m2.getTitle());
					}
				});

				// Defining model spinner adapter and settings models
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item,
						modelsList);
				// Drop down layout style - list view with radio button
				dataAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				// Set the adapter to model spinner
				spinner_model.setAdapter(dataAdapter);
			} else
				brandPreselected = true;

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}

}
