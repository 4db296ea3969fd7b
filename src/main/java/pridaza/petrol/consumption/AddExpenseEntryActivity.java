package pridaza.petrol.consumption;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.Dao;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.api.petrol.consumption.RatesResult;
import pridaza.petrol.consumption.db.model.TableExpenseEntry;
import pridaza.petrol.consumption.db.model.TableExpensesCategory;
import pridaza.petrol.consumption.db.model.TableUser;
import pridaza.petrol.essentials.Utils;

import hirondelle.date4j.DateTime;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Add new expense entry to the app DB.
 */
public class AddExpenseEntryActivity extends Activity {

    //debugging
    private static final String TAG ="add_expense";

    //car id
    private long chosenCarId;
    //array of categories
    private List<TableExpensesCategory> cats;
    //list of categories
    private List<String> categoriesList;
    //now datetime
    private String nowString;
    //currency exchange rate
    private RatesResult rates = null;
    //dialog to show loading data
    private ProgressDialog loadingDialog;
    //If we are editing
    private long expense_id = 0;
    /**
     * Set only by loadExpenseEntryToForm when expense_id > 0. The edit branch of saveExpense
     * writes back into this object.
     */
    TableExpenseEntry existing_entry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumption_add_expense);

        Bundle extras = getIntent().getExtras();

        //See if we are editing an expense and load it
        if (extras != null) {
            // Bundle.getLong returns 0 when the key is absent, so 0 means a new entry and any
            // positive id means editing.
            this.expense_id = extras.getLong("expense_id");
        }

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.add_expense_entry_title);
        

        // The rates request is asynchronous, so rates stays null until the callback arrives. A
        // save before then takes rate 1 for euros and is refused in another currency.
        getExchangeRate();
        //set this date as initial date
        DateTime now = DateTime.now(TimeZone.getDefault());
        this.nowString = now.format("YYYY-MM-DD");

        EditText date = (EditText) findViewById(R.id.date);
        // The field holds D.M.YYYY text. saveExpense splits it on dots and rebuilds YYYY-MM-DD, so
        // any other format here breaks saving.
        date.setText(now.format("DD.MM.YYYY"));
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddExpenseEntryActivity.this.showDatePickerDialog(v);
            }
        });


        //set the spinner for categories
        try {
            // Any null in this block, such as the car or a category list left null by the
            // SQLException below, lands in the NullPointerException catch, which closes the
            // screen.
            this.chosenCarId = FastDb.getDefaultCar(this).getId();

            Dao<TableExpensesCategory, Long> categoriesDao = Utils.getHelper(this).getCategoryDao();
            this.cats = null;
            try {
                this.cats = categoriesDao.queryBuilder().
                        where().eq("car_id", this.chosenCarId).
                        query();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            final Spinner spinner_cats = (Spinner) findViewById(R.id.add_expense_category);
            this.categoriesList = new ArrayList<String>();
            // Only categories of the chosen car are listed. A spinner position indexes
            // categoriesList, not necessarily cats.
            for(int i=0; i<this.cats.size(); i++){
                if(this.cats.get(i).getCar()!=null
                        && this.cats.get(i).getCar().getId()==this.chosenCarId){
                    this.categoriesList.add(cats.get(i).getTitle());
                }
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.categoriesList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_cats.setAdapter(dataAdapter);
        }catch (NullPointerException e){
            e.printStackTrace();
            finish();
            return;
        }

        if(this.expense_id>0){
            this.loadExpenseEntryToForm();
        }
    }

    /**
     * Populate add expense form from the existing TableExpenseEntry.
     * Like filling all fields with data from previous entered entry.
     */
    private void loadExpenseEntryToForm(){
        try {
            Dao<TableExpenseEntry, Long> expenseDao = Utils.getHelper(this)
                    .getExpenseDao();
            // The first matching row is taken.
            existing_entry = expenseDao.queryBuilder().where().eq("_id", this.expense_id).query().get(0);
            if(existing_entry!=null){
                EditText comments = (EditText)this.findViewById(R.id.notes);
                EditText kilometers = (EditText)this.findViewById(R.id.kilometers);
                EditText price = (EditText)this.findViewById(R.id.priceExpense);
                EditText date = (EditText)this.findViewById(R.id.date);
                Spinner currency = (Spinner)this.findViewById(R.id.currency);
                Spinner category = (Spinner)this.findViewById(R.id.add_expense_category);
                comments.setText(existing_entry.getNotes());
                kilometers.setText(existing_entry.getKm() + "");
                // The stored price is in euros, so multiplying by the stored rate restores the
                // entered amount. For example, 10 stored at rate 7.5 shows as 75.
                price.setText((existing_entry.getPrice()*existing_entry.getExchange_rate()) + "");

                DateTime dateTime = new DateTime(existing_entry.getBuy_date());
                date.setText(dateTime.format("DD.MM.YYYY"));

                // These fixed positions must match the order of entries in the currency spinner.
                // Any other code selects position 3.
                if(existing_entry.getCurrency().equals("EUR")){
                    currency.setSelection(0);
                }else if(existing_entry.getCurrency().equals("HRK")){
                    currency.setSelection(1);
                }else if(existing_entry.getCurrency().equals("RSD")){
                    currency.setSelection(2);
                }else{
                    currency.setSelection(3);
                }

                // Position i is compared through cats.get(i), which relies on categoriesList
                // having the same order and length as cats.
                for(int i = 0; i < categoriesList.size(); i++){
                    if(cats.get(i).getId()==existing_entry.getCategory().getId()){
                        category.setSelection(i);
                        break;
                    }
                }

             }
                
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Save expense to the app database from the filled form.
     * @return always true
     */
    private boolean saveExpense() {

        // collect all data
        DateTime now = DateTime.now(TimeZone.getDefault());
        // Used for both the created and updated columns.
        String nowTimeString = now.format("YYYY-MM-DD hh:mm:ss.fff");
        Spinner categorySpinner = (Spinner) findViewById(R.id.add_expense_category);
        Spinner currencySpinner = (Spinner) findViewById(R.id.currency);
        EditText dateText = (EditText) findViewById(R.id.date);
        EditText priceText = (EditText) findViewById(R.id.priceExpense);
        EditText kmsText = (EditText) findViewById(R.id.kilometers);
        EditText notesText = (EditText) findViewById(R.id.notes);

        //validate
        float price = 0;
        try {
            // Empty or non-numeric text leaves 0, and 0 is treated as missing below.
            price = Float.parseFloat(priceText.getText().toString());
        } catch (NumberFormatException e) {}
        int km = 0;
        try {
            km = Integer.parseInt(kmsText.getText().toString());
        } catch (NumberFormatException e) {}
        
        // A zero price or zero km shows a toast and saves nothing. The method still returns true.
        if (price==0){
            Toast.makeText(this, R.string.error_enter_price, 
                    Toast.LENGTH_SHORT).show();
        } else if (km==0) {
            Toast.makeText(this, R.string.error_enter_km, 
                    Toast.LENGTH_SHORT).show();
        }else {

            try {
                //choose category
                Dao<TableExpensesCategory, Long> categoriesDao = Utils.getHelper(this).getCategoryDao();
                List<TableExpensesCategory> listCategories = categoriesDao.queryForAll();
                TableExpensesCategory chosenCat = null;
                for(int i=0;i<listCategories.size();i++){
                    TableExpensesCategory cat = listCategories.get(i);
                    // Matched by title within the chosen car; a category of no car is passed over.
                    // With duplicate titles the first wins, and with no match chosenCat stays null.
                    if(cat.getCar()!=null && cat.getCar().getId()==this.chosenCarId &&
                            categorySpinner.getSelectedItem().toString().equals(cat.getTitle())){
                        chosenCat = cat;
                        break;
                    }
                }

                //create saving datetime
                String buyDate = dateText.getText().toString();
                // Reorders and pads day and month. For example, "5.3.Y" becomes ["5","3","Y"],
                // then "Y-03-05", since ("00"+"3").substring(1) is "03".
                buyDate = buyDate.replaceAll("\\.", "-");
                String bd[] = buyDate.split("-");
                buyDate = bd[2] + "-" + ("00"+bd[1]).substring(bd[1].length()) + "-" +
                        ("00"+bd[0]).substring(bd[0].length());
                //choose currency and prepare euro price
                String currency = currencySpinner.getSelectedItem().toString();
                float rate = 1;
                try{
                    // rates is null until the API callback has run, and a currency may have no
                    // rate. Only a euro amount is then stored (rate 1); any other amount is not
                    // saved, and the rates are asked for again.
                    rate = rates.getRateByCurrency(currencySpinner.getSelectedItem().toString());
                }catch (NullPointerException e){
                    if (!currency.equals("EUR")) {
                        getExchangeRate();
                        Toast.makeText(this, R.string.error_at_saving,
                                Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                // Stored prices are in euros. For example, 75 entered at rate 7.5 is stored as 10.
                float eprice = Float.parseFloat(priceText.getText().toString())/rate;

                Dao<TableExpenseEntry, Long> expenseDao = Utils.getHelper(this)
                            .getExpenseDao();

                // Relies on existing_entry having been loaded in onCreate for this id.
                if(this.expense_id>0) {
                    //editing
                    existing_entry.setUpdated(nowTimeString);
                    existing_entry.setBuy_date(buyDate);
                    existing_entry.setCurrency(currency);
                    existing_entry.setExchange_rate(rate);
                    existing_entry.setPrice(eprice);
                    existing_entry.setKm(Integer.parseInt(kmsText.getText().toString()));
                    existing_entry.setNotes(notesText.getText().toString());
                    existing_entry.setCategory(chosenCat);
                    expenseDao.update(existing_entry);

                    // Without network or login the change stays only in the local database.
                    if (Utils.isNetworkAvailable(this) && FastDb.isUserLoggedInToPoraba(this)) {
                        // Sync with the server
                        TableUser user = FastDb.getUser(this);
                        PorabacomSynchronizator sync = new PorabacomSynchronizator(this,
                                user.getPoraba_username(), user.getPoraba_password());
                        sync.uploadLocalData();
                    }

                }else {
                    TableExpenseEntry entry = new TableExpenseEntry();
                    entry.setUpdated(nowTimeString);
                    entry.setCreated(nowTimeString);
                    entry.setBuy_date(buyDate);
                    entry.setCurrency(currency);
                    entry.setExchange_rate(rate);
                    entry.setPrice(eprice);
                    entry.setKm(Integer.parseInt(kmsText.getText().toString()));
                    entry.setNotes(notesText.getText().toString());
                    entry.setCategory(chosenCat);


                    // Both branches create the row locally. Only this one also uploads.
                    if (Utils.isNetworkAvailable(this) && FastDb.isUserLoggedInToPoraba(this)) {
                        // Store it locally
                        expenseDao.create(entry);
                        // Sync with the server
                        TableUser user = FastDb.getUser(this);
                        PorabacomSynchronizator sync = new PorabacomSynchronizator(this,
                                user.getPoraba_username(), user.getPoraba_password());
                        sync.uploadLocalData();
                    } else {
                        expenseDao.create(entry);
                    }
                }

                Toast.makeText(this, R.string.successfully_saved,
                        Toast.LENGTH_SHORT).show();


                // The caller can tell from the "from" extra that this screen produced the result.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("from", "addexpense");
                setResult(RESULT_OK,returnIntent);
                NavUtils.navigateUpFromSameTask(this);

                return true;
            } catch (SQLException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error_at_saving,
                        Toast.LENGTH_SHORT).show();
            }

        }
        // Returns true on validation failure and on a database error as well.
        return true;
    }


    /**
     * Get current exchange rate.
     * Async callback will be called when the info returns.
     */
    private void  getExchangeRate(){

        // Errors are ignored, so after a failure rates stays null and saving asks again.
        PetrolApp.get().getApi().rates(TAG,
                new Request.OnApiResult<ResponseSingle<RatesResult>>() {

                    @Override
                    public void onApiResult(ResponseSingle<RatesResult> response) {
                        AddExpenseEntryActivity.this.rates = response.getResult();
                    }

                }, new Request.OnApiError() {
                    @Override
                    public void onApiError(pridaza.petrol.api.Error error) {
                    }
                });
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){
        // Handle item selection
        switch (item.getItemId()) {
            // The home button navigates up without saving. Every other menu item saves.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                FlurryAgent.logEvent("Add expense up");
                break;
            default:
                this.saveExpense();
                FlurryAgent.logEvent("Add expense save");
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_consumption_loginscreen, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with endAnalyticsTracking in onStop.
        Utils.startAnalyticsTracking(this);
        FlurryAgent.onPageView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.endAnalyticsTracking(this);
    }

    /**
     * Shows the date picker for the date field.
     * @param v view
     */
    public void showDatePickerDialog(View v){
        DialogFragment newFragment = new DatePickerFragment(v);
        newFragment.show(getFragmentManager(), "datePicker");
        FlurryAgent.logEvent("Add expense date picker");
    }

    /**
     * Date picker for date entry from form.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        private EditText dateField;

        /**
         * The view must be the EditText date field, because it is cast here.
         */
        public DatePickerFragment(){}

        public DatePickerFragment(View v){
             this.dateField = (EditText) v;
             // The field's id survives a recreation, the field itself does not
             Bundle args = new Bundle();
             args.putInt("field", v.getId());
             setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (this.dateField == null) {
                this.dateField = (EditText) getActivity().findViewById(getArguments().getInt("field"));
            }
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Write the chosen date to the field
            this.dateField.setText(day + "." + (month+1) + "." + year);
        }
    }

}
