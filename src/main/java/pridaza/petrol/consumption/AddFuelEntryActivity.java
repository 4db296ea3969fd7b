/*
 * Records a fuel purchase for the default car, either as a new row or by editing the stored row
 * whose id arrives in the "consumption_id" extra. onCreate builds the form and starts three
 * asynchronous API requests: fuel companies for the station spinners, current gas prices to
 * prefill the price, and exchange rates. When editing, it also copies the stored row into the
 * fields. The request callbacks fill shared fields (fuelCompanies, countryGasPrices, rates) that
 * saveConsumption reads later, so a save made before a response arrives sees their initial values.
 * Saving validates the form, normalises the date, resolves station and location ids, writes
 * through the ORMLite DAO and may then upload local data.
 */
package pridaza.petrol.consumption;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseMulti;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.api.petrol.consumption.FuelCompany;
import pridaza.petrol.api.petrol.consumption.FuelCompanyLocation;
import pridaza.petrol.api.petrol.consumption.RatesResult;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableConsumptionEntry;
import pridaza.petrol.consumption.db.model.TableUser;
import pridaza.petrol.essentials.Constants;
import pridaza.petrol.essentials.Loader;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.gas_prices.model.Country;

import hirondelle.date4j.DateTime;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Keeps form state shared between the request callbacks and the save. Most views are looked up by
 * id each time they are needed, not held in fields.
 */
public class AddFuelEntryActivity extends Activity
{
    /**
     * Passed as the request tag to every API call made here.
     */
    private static final String TAG = "add_consumption";
    private Spinner companies;
    private Spinner locations;
    private Loader mLoader;
    /**
     * Index into Constants.COUNTRY_CODES, parsed from the "country" preference string, which
     * defaults to "0".
     */
    private int mCountry;
    private Spinner gasTypeSpinner;
    /**
     * Starts as an empty array so the lookup loops in saveConsumption run zero times before the
     * companies response arrives. Company spinner position p maps to fuelCompanies[p - 1], because
     * position 0 holds the placeholder.
     */
    private FuelCompany[] fuelCompanies = new FuelCompany[0];
    /**
     * Stays null until getExchangeRate gets an answer. saveConsumption relies on the resulting
     * NullPointerException to detect a missing rate.
     */
    private RatesResult rates = null;
    /**
     * Bound to the same view as the data toggle header, so the header's text doubles as the
     * price-on-day summary.
     */
    private TextView priceOnDayText;
    /**
     * Captured once at creation and used for the default date and the prefilled price summary.
     */
    private DateTime now;
    private String nowString;
    /**
     * A value of 0 means a new entry is being added; any positive value is the row id to edit.
     */
    private long consumption_id = 0;
    /**
     * Set only by loadFuelEntryToForm. The company and location callbacks read it to preselect the
     * stored station.
     */
    TableConsumptionEntry existing_entry;
    private ProgressDialog pDialog;
    private Country countryGasPrices;
    boolean locationFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumption_add_consumption);
        // Without extras, consumption_id keeps 0 and the form adds a new entry.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            consumption_id = extras.getLong("consumption_id");
        } else
        {
            locationFlag = true;
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.add_fuel_entry_title);
        TableCar car = FastDb.getDefaultCar(this);
        if (car == null)
        {
            finish();
        }
        // Integer.parseInt throws if the stored preference is not numeric, so the preference must
        // hold a plain number string.
        mCountry = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("country", "0"));
        TextView t = (TextView) findViewById(R.id.add_cons_data_toggle_text);
        // Tapping the header shows or hides the data section; each tap flips its visibility
        // between GONE and VISIBLE.
        t.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LinearLayout ll = (LinearLayout) findViewById(R.id.add_cons_data_toggle_content);
                if (ll.getVisibility() == View.GONE)
                {
                    ll.setVisibility(View.VISIBLE);
                } else
                {
                    ll.setVisibility(View.GONE);
                }
            }
        });
        TextView t2 = (TextView) findViewById(R.id.add_cons_advanced_toggle_text);
        t2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LinearLayout ll = (LinearLayout) findViewById(R.id.add_cons_advanced_toggle_content);
                if (ll.getVisibility() == View.GONE)
                {
                    ll.setVisibility(View.VISIBLE);
                } else
                {
                    ll.setVisibility(View.GONE);
                }
            }
        });

        // Set default fuel type
        gasTypeSpinner = (Spinner) findViewById(R.id.fuelType);
        // Maps the car's fuel id to a spinner position: 1 selects position 0, 2 selects position
        // 3, and any other id selects position 4.
        if (car != null)
        {
            if (car.getFuel_id() == 1)
            {
                gasTypeSpinner.setSelection(0);
            } else if (car.getFuel_id() == 2)
            {
                gasTypeSpinner.setSelection(3);
            } else
            {
                gasTypeSpinner.setSelection(4);
            }
        }

        // The three requests are started before the form is filled, so their callbacks may run
        // before or after the edit load below.
        fillLocationSpinners();
        getGasPrices();
        now = DateTime.now(TimeZone.getDefault());
        // Kept in ISO order; the visible field uses the day-first "DD.MM.YYYY" form that
        // saveConsumption converts back.
        nowString = now.format("YYYY-MM-DD");
        EditText dateText = (EditText) findViewById(R.id.add_consumption_date);
        dateText.setText(now.format("DD.MM.YYYY"));

        dateText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDatePickerDialog(v);
            }
        });

        // Price placeholder
        priceOnDayText = (TextView) findViewById(R.id.add_cons_data_toggle_text);
        // Shows only the date and fuel type until getGasPrices or a field change supplies a price
        // and currency.
        priceOnDayText.setText(getString(R.string.price_on) + " " + now.format("DD.MM.YYYY") + ", " + gasTypeSpinner.getSelectedItem().toString());

        // The listeners are installed before loadFuelEntryToForm, so every field it sets also
        // triggers updatePriceOnDayPlaceholder.
        setAdvancedOnChangeListeners();
        // The rates are requested here, and requested again by saveConsumption if they are still
        // missing when a non-euro price is saved.
        getExchangeRate();
        if (consumption_id > 0)
        {
            loadFuelEntryToForm();
        }
    }

    /**
     * Copies the stored row with id consumption_id into the form. Each spinner position is the
     * inverse of the mapping that saveConsumption uses to store it.
     */
    private void loadFuelEntryToForm()
    {
        try
        {
            Dao<TableConsumptionEntry, Long> consumptionDao = Utils.getHelper(this).getConsumptionDao();
            // Filters on the "_id" column. get(0) requires at least one matching row.
            List<TableConsumptionEntry> dbEntries = consumptionDao.queryBuilder().where().eq("_id", consumption_id).query();
            existing_entry = dbEntries.get(0);
            if (existing_entry != null)
            {
                Spinner spinnerTankState = (Spinner) findViewById(R.id.spinner_tank_state);
                Spinner spinnerKilometersType = (Spinner) findViewById(R.id.kilometerType);
                Spinner spinnerFuelType = (Spinner) findViewById(R.id.fuelType);
                Spinner spinnerCurrency = (Spinner) findViewById(R.id.currency);
                Spinner spinnerDriveType = (Spinner) findViewById(R.id.driveType);
                Spinner spinnerDriveMode = (Spinner) findViewById(R.id.driveMode);

                EditText quantity = (EditText) findViewById(R.id.quantity);
                EditText kilometers = (EditText) findViewById(R.id.add_kilometers);
                EditText buyDate = (EditText) findViewById(R.id.add_consumption_date);
                EditText price = (EditText) findViewById(R.id.price);
                EditText notes = (EditText) findViewById(R.id.notes);
                notes.setText(existing_entry.getNotes());
                price.setText("" + existing_entry.getFuel_price());
                // km_type 0 means an absolute odometer reading, so km_abs is shown; otherwise
                // km_rel, the distance since the last fill-up, is shown.
                if (existing_entry.getKm_type() == 0)
                {
                    kilometers.setText("" + existing_entry.getKm_abs());
                } else
                {
                    kilometers.setText("" + existing_entry.getKm_rel());
                }
                quantity.setText("" + existing_entry.getLiters());
                DateTime dt = new DateTime(existing_entry.getBuy_date());
                buyDate.setText(dt.format("DD.MM.YYYY"));
                // Drive mode, drive type and fuel type are stored 1-based, so 1 is subtracted to
                // get the spinner position.
                spinnerDriveMode.setSelection((int) existing_entry.getDrive_mode() - 1);
                spinnerDriveType.setSelection((int) existing_entry.getDrive_type() - 1);

                // Currencies are stored as the spinner's text. Any code other than the three
                // listed falls back to position 3.
                if (existing_entry.getCurrency().equals("EUR"))
                {
                    spinnerCurrency.setSelection(0);
                } else if (existing_entry.getCurrency().equals("HRK"))
                {
                    spinnerCurrency.setSelection(1);
                } else if (existing_entry.getCurrency().equals("RSD"))
                {
                    spinnerCurrency.setSelection(2);
                } else
                {
                    spinnerCurrency.setSelection(3);
                }
                spinnerFuelType.setSelection((int) existing_entry.getFuel_type() - 1);
                // km_type is stored as the raw spinner position, with no offset.
                spinnerKilometersType.setSelection((int) existing_entry.getKm_type());
                // Reverses the save formula: state 1 selects position 0, state 2 selects position
                // 1, and anything else, including 0, selects position 2.
                if (existing_entry.getTank_state() == 1)
                {
                    spinnerTankState.setSelection(0);
                } else if (existing_entry.getTank_state() == 2)
                {
                    spinnerTankState.setSelection(1);
                } else
                {
                    spinnerTankState.setSelection(2);
                }

                // Set price on day placeholder
                TextView tw = (TextView) findViewById(R.id.add_cons_data_toggle_text);
                // Rewrites the summary with the loaded values, because the price typed in here may
                // differ from the one getGasPrices fetched.
                tw.setText(getString(R.string.price_on) + " " + buyDate.getText() + ", " + gasTypeSpinner.getSelectedItem().toString() + ", " + price.getText().toString() + " " + spinnerCurrency.getSelectedItem() + "/L");
            }
        } catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads every field, checks the exchange rate and then the required values, and creates or
     * updates the row. It syncs when possible and navigates up only after a successful write.
     */
    private void saveConsumption()
    {
        // This local shadows the field so that created and updated timestamps reflect the moment
        // of saving, not the moment of opening.
        DateTime now = DateTime.now(TimeZone.getDefault());
        String nowTimeString = now.format("YYYY-MM-DD hh:mm:ss.fff");
        Spinner spinnerTankState = (Spinner) findViewById(R.id.spinner_tank_state);

        Spinner spinnerKilometersType = (Spinner) findViewById(R.id.kilometerType);
        Spinner spinnerFuelType = (Spinner) findViewById(R.id.fuelType);
        Spinner spinnerCurrency = (Spinner) findViewById(R.id.currency);
        Spinner spinnerGasCompany = (Spinner) findViewById(R.id.gasCompany);
        Spinner spinnerLocation = (Spinner) findViewById(R.id.gasCompanyLocation);
        Spinner spinnerDriveType = (Spinner) findViewById(R.id.driveType);
        Spinner spinnerDriveMode = (Spinner) findViewById(R.id.driveMode);

        EditText quantity = (EditText) findViewById(R.id.quantity);
        EditText kilometers = (EditText) findViewById(R.id.add_kilometers);
        EditText buyDate = (EditText) findViewById(R.id.add_consumption_date);
        EditText price = (EditText) findViewById(R.id.price);
        EditText notes = (EditText) findViewById(R.id.notes);

        // Positions 0, 1 and 2 give 1, 2 and 0 respectively, which is the mapping
        // loadFuelEntryToForm reverses.
        int tankState = (spinnerTankState.getSelectedItemPosition() + 1) % 3;
        // Only the value matching the kilometre type is parsed; the other keeps -1. Unparsable
        // input leaves both at -1, which the kilometre check rejects.
        int km = -1;
        int kmdiff = -1;
        try
        {
            if (spinnerKilometersType.getSelectedItemPosition() == 0)
            {
                km = Integer.parseInt(kilometers.getText().toString());
            } else
            {
                kmdiff = Integer.parseInt(kilometers.getText().toString());
            }
        } catch (NumberFormatException e)
        {
        }
        // The plus 1 turns positions into the 1-based codes that loadFuelEntryToForm subtracts
        // again.
        int fuelType = spinnerFuelType.getSelectedItemPosition() + 1;
        String currency = spinnerCurrency.getSelectedItem().toString();
        int driveType = spinnerDriveType.getSelectedItemPosition() + 1;
        int driveMode = spinnerDriveMode.getSelectedItemPosition() + 1;
        // An empty or unparsable quantity leaves 0, which the liters check below reports.
        float liters = 0;
        try
        {
            liters = Float.parseFloat(quantity.getText().toString());
        } catch (NumberFormatException e)
        {
        }
        // An unparsable price leaves 0, which the price check below reports.
        float gasPrice = 0;
        try
        {
            gasPrice = Float.parseFloat(price.getText().toString());
        } catch (NumberFormatException e)
        {
        }
        String notesString = notes.getText().toString();
        String buyDateStr = buyDate.getText().toString();
        // Turns "d.m.yyyy" into "yyyy-mm-dd" and zero-pads the day and month: for day "5" and
        // month "3", ("00"+"3").substring(1) gives "03" and ("00"+"5").substring(1) gives "05".
        // Two-digit parts pass through unchanged, because substring(2) of "0012" is "12". The
        // field must contain three dot-separated parts.
        buyDateStr = buyDateStr.replaceAll("\\.", "-");
        String[] bd = buyDateStr.split("-");
        buyDateStr = bd[2] + "-" + ("00" + bd[1]).substring(bd[1].length()) + "-" + ("00" + bd[0]).substring(bd[0].length());
        // Both ids stay 0 when no company name matches the selection, for example when the
        // placeholder is chosen.
        long gasStation = 0;
        long gasLocation = 0;
        // Companies and locations are matched by displayed text rather than position, because the
        // location spinner is sorted. If several titles match, the last match wins.
        for (int i = 0; i < fuelCompanies.length; i++)
        {
            FuelCompany cm = fuelCompanies[i];
            if (cm.getCompany().equals(spinnerGasCompany.getSelectedItem().toString()))
            {
                gasStation = cm.getId();
                FuelCompanyLocation cl;
                for (int j = 0; j < cm.getLocations().length; j++)
                {
                    cl = cm.getLocations()[j];
                    if (cl.getTitle().equals(spinnerLocation.getSelectedItem().toString()))
                    {
                        gasLocation = cl.getId();
                    }
                }
            }
        }

        // rates is null until the rates request answers, and a currency may have no rate. The
        // NullPointerException from either case is caught here: a euro price keeps the default
        // rate of 1, any other price is not saved, and the rates are asked for again.
        float exchangeRate = 1;
        try
        {
            exchangeRate = rates.getRateByCurrency(spinnerCurrency.getSelectedItem().toString());
        } catch (NullPointerException e)
        {
            if (!currency.equals("EUR"))
            {
                getExchangeRate();
                Toast.makeText(this, R.string.error_at_saving, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The checks run in order and only the first failing one shows a message. The exchange
        // rate check above runs even earlier, so a missing non-euro rate hides these messages.
        if (liters == 0)
        {
            Toast.makeText(this, R.string.error_enter_liter, Toast.LENGTH_SHORT).show();
        } else if (km < 1 && kmdiff < 1)
        {
            Toast.makeText(this, R.string.error_enter_km, Toast.LENGTH_SHORT).show();
        } else if (!(gasPrice > 0))
        {
            Toast.makeText(this, R.string.error_enter_price, Toast.LENGTH_SHORT).show();
        } else
        {
            try
            {
                Dao<TableConsumptionEntry, Long> cEntryDao = Utils.getHelper(this).getConsumptionDao();
                TableCar car = FastDb.getDefaultCar(this);
                TableUser user = FastDb.getUser(this);
                // Edits reuse the loaded row, keeping its car and created time; new rows take the
                // current default car.
                if (consumption_id > 0)
                {
                    // Edit existing entry
                    existing_entry.setUpdated(nowTimeString);
                    existing_entry.setBuy_date(buyDateStr);
                    existing_entry.setCurrency(currency);
                    existing_entry.setNotes(notesString);
                    existing_entry.setFuel_price(gasPrice);
                    existing_entry.setFuel_type(fuelType);
                    existing_entry.setGas_station(gasStation);
                    existing_entry.setLocation(gasLocation);
                    existing_entry.setKm_abs(km);
                    existing_entry.setKm_rel(kmdiff);
                    existing_entry.setKm_type(spinnerKilometersType.getSelectedItemPosition());
                    existing_entry.setDrive_mode(driveMode);
                    existing_entry.setDrive_type(driveType);
                    existing_entry.setTank_state(tankState);
                    existing_entry.setLiters(liters);
                    existing_entry.setExchange_rate(exchangeRate);
                    // The total is in the entered currency: 40 liters at 1.5 gives 60. The rate is
                    // stored separately and not applied here.
                    existing_entry.setTotal_price(liters * gasPrice);
                    cEntryDao.update(existing_entry);
                } else
                {
                    // Add new entry
                    TableConsumptionEntry cEntry = new TableConsumptionEntry();
                    cEntry.setCar(car);
                    cEntry.setCreated(nowTimeString);
                    cEntry.setUpdated(nowTimeString);
                    cEntry.setBuy_date(buyDateStr);
                    cEntry.setCurrency(currency);
                    cEntry.setNotes(notesString);
                    cEntry.setFuel_price(gasPrice);
                    cEntry.setFuel_type(fuelType);
                    cEntry.setGas_station(gasStation);
                    cEntry.setLocation(gasLocation);
                    cEntry.setKm_abs(km);
                    cEntry.setKm_rel(kmdiff);
                    cEntry.setKm_type(spinnerKilometersType.getSelectedItemPosition());
                    cEntry.setDrive_mode(driveMode);
                    cEntry.setDrive_type(driveType);
                    cEntry.setTank_state(tankState);
                    cEntry.setLiters(liters);
                    cEntry.setExchange_rate(exchangeRate);
                    cEntry.setTotal_price(liters * gasPrice);
                    cEntryDao.create(cEntry);
                }
                // Uploads only when both the network check and the login check pass; otherwise the
                // row stays local.
                if (Utils.isNetworkAvailable(this) && FastDb.isUserLoggedInToPoraba(this))
                {
                    PorabacomSynchronizator ps = new PorabacomSynchronizator(this, user.getPoraba_username(), user.getPoraba_password());
                    ps.uploadLocalData();
                }
                Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_SHORT).show();
                // Returns to the parent activity only after a successful write. On an SQLException
                // the form stays open with an error message.
                NavUtils.navigateUpFromSameTask(this);
            } catch (SQLException e)
            {
                e.printStackTrace();
                Toast.makeText(this, R.string.error_at_saving, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Wires the currency, fuel, price and date fields so that any change rebuilds the price-on-day
     * summary.
     */
    private void setAdvancedOnChangeListeners()
    {
        final EditText pr = (EditText) findViewById(R.id.price);
        final EditText date = (EditText) findViewById(R.id.add_consumption_date);
        final Spinner currency = (Spinner) findViewById(R.id.currency);
        final Spinner fuel = (Spinner) findViewById(R.id.fuelType);
        currency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                updatePriceOnDayPlaceholder();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
        fuel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                updatePriceOnDayPlaceholder();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
        pr.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
                updatePriceOnDayPlaceholder();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });
        date.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
                updatePriceOnDayPlaceholder();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });
    }

    /**
     * Builds the summary from the current date text, fuel type, price text and currency, ending in
     * "/L".
     */
    private void updatePriceOnDayPlaceholder()
    {
        final EditText pr = (EditText) findViewById(R.id.price);
        final EditText date = (EditText) findViewById(R.id.add_consumption_date);
        final Spinner currency = (Spinner) findViewById(R.id.currency);
        priceOnDayText.setText(getString(R.string.price_on) + " " + date.getText().toString() + ", " + gasTypeSpinner.getSelectedItem().toString() + ", " + pr.getText().toString() + " " + currency.getSelectedItem() + "/L");
    }

    /**
     * Fetches the country's gas prices and, for new entries only, prefills the price field and
     * summary with the newest price for the car's fuel.
     */
    private void getGasPrices()
    {
        PetrolApp.get().getApi().gasPrices(TAG, Constants.COUNTRY_CODES[mCountry], new Request.OnApiResult<ResponseSingle<Country>>()
        {
            @Override
            public void onApiResult(ResponseSingle<Country> response)
            {
                countryGasPrices = response.getResult();
                try
                {
                    // Editing keeps the stored price, so the fetched prices are only kept in
                    // countryGasPrices.
                    if (consumption_id == 0)
                    {
                        TableCar car = FastDb.getDefaultCar(AddFuelEntryActivity.this);
                        long carFuel = car.getFuel_id();
                        String fuelPriceString;
                        float fuelPrice;
                        // Fuel id 3 reads the "lpg" series, 2 reads "diesel", and any other id
                        // reads "gas95".
                        if (carFuel == 3)
                        {
                            int numResults = countryGasPrices.getValues().get("lpg").size();
                            // Takes the last element of the series, so the series must be
                            // non-empty; an empty or missing one throws and is swallowed by the
                            // catch below.
                            fuelPrice = countryGasPrices.getValues().get("lpg").get(numResults - 1).getPrice();
                        } else if (carFuel == 2)
                        {
                            int numResults = countryGasPrices.getValues().get("diesel").size();
                            fuelPrice = countryGasPrices.getValues().get("diesel").get(numResults - 1).getPrice();
                        } else
                        {
                            int numResults = countryGasPrices.getValues().get("gas95").size();
                            fuelPrice = countryGasPrices.getValues().get("gas95").get(numResults - 1).getPrice();
                        }
                        fuelPriceString = "" + fuelPrice;
                        EditText myTextBox = (EditText) findViewById(R.id.price);
                        myTextBox.setText(fuelPriceString);
                        fuelPriceString = fuelPriceString.replaceAll("\\.", ",");

                        priceOnDayText = (TextView) findViewById(R.id.add_cons_data_toggle_text);
                        // Uses the currency reported with the prices, not the currency spinner's
                        // selection.
                        priceOnDayText.setText(getString(R.string.price_on) + " " + now.format("DD.MM.YYYY") + ", " + gasTypeSpinner.getSelectedItem().toString() + ", " + fuelPrice + " " +
                                countryGasPrices.getCurrency() + "/L");
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, new Request.OnApiError()
        {
            // Errors are ignored, so the price field simply stays empty.
            @Override
            public void onApiError(pridaza.petrol.api.Error error)
            {
            }
        });
    }

    /**
     * Stores the rates for saveConsumption. On error, rates stays null until the next request made
     * from a save succeeds.
     */
    private void getExchangeRate()
    {
        PetrolApp.get().getApi().rates(TAG, new Request.OnApiResult<ResponseSingle<RatesResult>>()
        {
            @Override
            public void onApiResult(ResponseSingle<RatesResult> response)
            {
                rates = response.getResult();
            }
        }, new Request.OnApiError()
        {
            @Override
            public void onApiError(pridaza.petrol.api.Error error)
            {
            }
        });
    }

    /**
     * Loads fuel companies into the company spinner and attaches the listener that fills the
     * location spinner.
     */
    private void fillLocationSpinners()
    {
        PetrolApp.get().getApi().porabaFuelCompanies(TAG, new Request.OnApiResult<ResponseMulti<FuelCompany>>()
        {
            @Override
            public void onApiResult(ResponseMulti<FuelCompany> response)
            {
                fuelCompanies = response.getResult();
                companies = (Spinner) findViewById(R.id.gasCompany);

                List<String> list = new ArrayList<String>();
                // The placeholder occupies position 0, shifting every company by one position.
                list.add(getString(R.string.spinner_please_select));

                for (int i = 0; i < fuelCompanies.length; i++)
                {
                    list.add(fuelCompanies[i].getCompany());
                    Log.w("petrol", fuelCompanies[i].getCompany());
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(AddFuelEntryActivity.this, android.R.layout.simple_spinner_item, list);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                companies.setAdapter(dataAdapter);
                // Setting the adapter and later the selection both fire this listener, which then
                // rebuilds the location list.
                companies.setOnItemSelectedListener(new CustomOnItemSelectedListener());

                // Preselects the stored station only if existing_entry is already loaded when the
                // response arrives.
                if (existing_entry != null)
                {
                    for (int i = 0; i < fuelCompanies.length; i++)
                    {
                        if (fuelCompanies[i].getId() == existing_entry.getGas_station())
                        {
                            companies.setSelection(i + 1);
                        }
                    }
                }
            }
        }, new Request.OnApiError()
        {
            @Override
            public void onApiError(pridaza.petrol.api.Error error)
            {
                Log.w("petrol", "Error at loading locations on adding consumption");
            }
        });
    }

    /**
     * The home button navigates up; any other menu item counts as save.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                FlurryAgent.logEvent("Add fuel up");
                break;
            default:
                saveConsumption();
                FlurryAgent.logEvent("Add fuel save");
                break;
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_consumption_loginscreen, menu);
        return true;
    }


    /**
     * Rebuilds the location spinner for the chosen company, sorted by title. When editing, it also
     * selects the stored location.
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener
    {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            // Position 0 is the placeholder, so the location spinner is left unchanged when it is
            // chosen.
            if (pos-1 > -1)
            {
                locations = (Spinner) findViewById(R.id.gasCompanyLocation);

                List<String> list = new ArrayList<String>();
                FuelCompanyLocation[] locationsArray = fuelCompanies[pos - 1].getLocations();
                for (int i = 0; i < locationsArray.length; i++)
                {
                    list.add(locationsArray[i].getTitle());
                }

                // Sorting makes spinner positions differ from the locations array, which is why
                // save and preselect match by title.
                Collections.sort(list, new Comparator<String>()
                {
                    @Override
                    public int compare(String lhs, String rhs)
                    {
                        return lhs.compareTo(rhs);
                    }
                });

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(AddFuelEntryActivity.this, android.R.layout.simple_spinner_item, list);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                locations.setAdapter(dataAdapter);

                // Checks every company, not only the selected one, against every listed title; the
                // last position whose looked-up location equals the stored location is selected.
                if (existing_entry != null)
                {
                    for (int i = 0; i < fuelCompanies.length; i++)
                    {
                        for (int j = 0; j < locations.getCount(); j++)
                        {
                            if (fuelCompanies[i].getLocationByName((String) locations.getItemAtPosition(j)) == (existing_entry.getLocation()))
                            {
                                locations.setSelection(j);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0)
        {
        }
    }

    /**
     * Starts analytics tracking when the activity becomes visible; onStop ends it.
     */
    protected void onStart()
    {
        super.onStart();
        Utils.startAnalyticsTracking(this);
        FlurryAgent.onPageView();
    }

    protected void onStop()
    {
        super.onStop();
        Utils.endAnalyticsTracking(this);
    }

    /* Dialogs */

    public void showDatePickerDialog(View v)
    {
        // The field is passed to the fragment, which writes the chosen date back into it.
        DialogFragment newFragment = new DatePickerFragment(v);
        newFragment.show(getFragmentManager(), "datePicker");
        FlurryAgent.logEvent("Add fuel date picker");
    }

    /**
     * Date picker dialog that writes the chosen day into an EditText in "d.m.yyyy" form.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener
    {

        /**
         * Held directly when built from the activity. After recreation it is null and is looked up
         * again from the "field" argument.
         */
        private EditText v;

        /**
         * The framework uses this constructor when it recreates the fragment, which is why the
         * field id is also kept in the arguments.
         */
        public DatePickerFragment()
        {
        }

        public DatePickerFragment(View v)
        {
            this.v = (EditText) v;
            // The field's id survives a recreation, the field itself does not
            Bundle args = new Bundle();
            args.putInt("field", v.getId());
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // A recreated fragment finds its field again by the id saved in the arguments.
            if (v == null)
            {
                v = (EditText) getActivity().findViewById(getArguments().getInt("field"));
            }
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // The picker opens on today's date, not on the date already in the field.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * DatePickerDialog months are zero-based, hence the plus 1. Day and month are not padded,
         * and saveConsumption pads them. Setting the text also fires the date watcher, which
         * refreshes the summary.
         */
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            // Do something with the date chosen by the user
            v.setText(day + "." + (month + 1) + "." + year);
        }
    }
}
