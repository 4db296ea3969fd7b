/*
 * Shows a car's expense entries in a list, newest first, and lets the user open an entry for
 * editing or delete it. onCreate resolves the car from the ARG_CAR_ID argument and loads its
 * entries once into mEntries. onViewCreated wraps that same list object in ExpensesAdapter, so the
 * fragment and the adapter share one list. A tap starts AddExpenseEntryActivity for the entry. A
 * long click saves the entry's ids and position in the temp fields and asks for confirmation;
 * dialogDeleteListener then calls deleteEntry, removes the row from the shared list and refreshes
 * the adapter. The database helper taken in onCreate is released in onDestroy.
 */
package pridaza.petrol.consumption;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableExpenseEntry;
import pridaza.petrol.consumption.db.model.TableExpensesCategory;
import pridaza.petrol.consumption.db.model.TableUser;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Utils;

import hirondelle.date4j.DateTime;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpensesFragment extends TitleFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private static final String TAG = "ExpensesFragment";

    /**
     * Created only when mEntries was loaded; otherwise it stays null and no click listeners are
     * attached.
     */
    ExpensesAdapter adapter;
    public static final String ARG_CAR_ID = "car_id";

    /**
     * Stays null when the car is not found or the query throws, in which case onViewCreated leaves
     * the list without adapter or listeners.
     */
    private List<TableExpenseEntry> mEntries;
    private TableCar mCar;
    private DatabaseHelper mHelper;
    ListView listView;

    /**
     * Set by the click handlers and read later by dialogDeleteListener and deleteEntry, because
     * the dialog callback receives no list position of its own; a value of 0 or less makes
     * deleteEntry return false at once.
     */
    long tempId = 0;
    /**
     * Id of the entry on the remote service, passed to porabaDeleteOtherEntry when deleting
     * online.
     */
    long tempPorabaId = 0;
    AdapterView<?> tempParent;
    View tempView;
    /**
     * Index of the long-clicked row in mEntries, used to drop it from the list after a successful
     * delete.
     */
    int tempPosition;

    /**
     * Puts the car id and the title into one arguments Bundle, sized for these two values, so both
     * come back when the fragment is re-created.
     */
    public static final ExpensesFragment newInstance(long carId, String title) {
        ExpensesFragment fragment = new ExpensesFragment();
        Bundle bundle = new Bundle(2);
        bundle.putLong(ARG_CAR_ID, carId);
        setTitle(bundle, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = Utils.getHelper(getActivity());

        // getCarWithId yields null when no car has this id, which skips loading and leaves
        // mEntries null.
        TableCar car = FastDb.getCarWithId(getActivity(), getArguments().getLong(ARG_CAR_ID));
        if(car != null){
            long carId = car.getId();
            try {

                // load the car's expenses, newest first
                RuntimeExceptionDao<TableExpensesCategory , Long> expenseCategoryDao = this.mHelper.getCategoryDataDao();
                QueryBuilder<TableExpensesCategory,Long> queryJoin = expenseCategoryDao.queryBuilder();
                // The car filter sits on the category query and reaches the expense entries only
                // through the left join below.
                queryJoin.where().eq("car_id",carId);


                RuntimeExceptionDao<TableExpenseEntry,Long> expenseDao = this.mHelper.getExpenseDataDao();
                QueryBuilder<TableExpenseEntry,Long> query = expenseDao.queryBuilder();

                //join with expense categories
                query.leftJoin(queryJoin);
                // false sorts descending, so the most recent buy_date is first in the list.
                query.orderBy("buy_date", false);

                mEntries= query.query();
                Log.v("petrol", "lala");



            } catch (SQLException e) {
                // After a failure mEntries stays null, so the screen shows an empty list with no
                // handlers.
                Log.e(TAG, "Unable to load expenses", e);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_expenses_layout, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.list);
        if(mEntries!=null){
            // The adapter holds this same list object, so later removals from mEntries appear once
            // notifyDataSetChanged is called.
            adapter = new ExpensesAdapter(mEntries);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        }


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes mEntries directly, which matches the adapter because both use the same
        // list in the same order.
        tempId = mEntries.get(position).getId();
        Intent intent = new Intent(getActivity(), AddExpenseEntryActivity.class);
        Bundle b = new Bundle();
        b.putLong("expense_id", tempId);
        intent.putExtras(b);
        // 30 is the request code under which the edit screen's result comes back to this fragment.
        startActivityForResult(intent, 30);
        // flurry
        Map<String, String> map = new HashMap<String, String>(1);
        map.put("id", Long.toString(tempId));
        FlurryAgent.logEvent("Expenses item selected", map);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        tempId = mEntries.get(position).getId();
        tempPorabaId = mEntries.get(position).getPoraba_id();
        tempParent = parent;
        tempView = view;
        tempPosition = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.do_you_want_to_delete))
                .setPositiveButton(getActivity().getString(R.string.common_yes), dialogDeleteListener)
                .setNegativeButton(getActivity().getString(R.string.common_no), dialogDeleteListener).show();
        // flurry
        Map<String, String> map = new HashMap<String, String>(1);
        map.put("id", Long.toString(tempId));
        FlurryAgent.logEvent("Expenses item long click", map);
        return true;
    }
    DialogInterface.OnClickListener dialogDeleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The row is removed only when deleteEntry reports success; since the remote
                    // delete is asynchronous, success reflects the local delete alone.
                    boolean deleted = deleteEntry();
                    if (deleted) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.success_delete), Toast.LENGTH_LONG).show();
                        // Removing by index from the shared list, then notifying, takes the row
                        // off the screen without reloading from the database.
                        mEntries.remove(tempPosition);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * Deletes the entry chosen by the last long click. When the device is online and the user is
     * logged in, it first sends an asynchronous remote delete whose outcome is only logged. It
     * then deletes the local row. The result is true once the local query and delete run without
     * SQLException, even when no row had that id; the remote outcome never changes it.
     */
    private boolean deleteEntry() {
        // Ids of 0 or below are rejected before any network or database work.
        if (tempId <= 0) {
            return false;
        }
        //deletaj na porabi ce je loggedin
        if (Utils.isNetworkAvailable(getActivity()) && FastDb.isUserLoggedInToPoraba(getActivity())) {
            TableUser user = FastDb.getUser(getActivity());
            // Sends the stored credentials and the remote id; both callbacks run later and only
            // write a log line.
            PetrolApp.get().getApi().porabaDeleteOtherEntry(TAG, user.getPoraba_username(), user.getPoraba_password(), tempPorabaId, new Request.OnApiResult<ResponseSingle<Integer>>() {
                @Override
                public void onApiResult(ResponseSingle<Integer> data) {
                    Log.w("petrol", "successfully deleted entry");
                }
            }, new Request.OnApiError() {
                @Override
                public void onApiError(pridaza.petrol.api.Error error) {
                    Log.w("petrol", "NOT successfully deleted entry");
                }
            });
        }

        //deletaj lokalno
        try {
            Dao<TableExpenseEntry, Long> eDao = Utils.getHelper(getActivity()).getExpenseDao();
            // Querying by the _id column first means a row that is already gone is simply skipped
            // instead of failing.
            List<TableExpenseEntry> dbExpenses = eDao.queryBuilder().where().eq("_id", tempId).query();
            if (dbExpenses.size() > 0) {
                eDao.delete(dbExpenses.get(0));
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        //release the database helper
        if (mHelper != null) {
            // Setting mHelper to null afterwards makes a repeated onDestroy skip the release.
            OpenHelperManager.releaseHelper();
            mHelper = null;
        }
    }

    /**
     * Renders the shared entry list; hasStableIds is true because each item id is the entry's
     * database id.
     */
    private class ExpensesAdapter extends BaseAdapter {
        private List<TableExpenseEntry> mItems;
        private LayoutInflater mInflater;


        public ExpensesAdapter(List<TableExpenseEntry> items) {
            mItems = items;
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public TableExpenseEntry getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view when the ListView offers one and inflates
            // list_item_expenses only otherwise.
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.list_item_expenses, parent, false);
            }
            TableExpenseEntry e = getItem(position);
            TextView date = (TextView) v.findViewById(R.id.date);
            TextView category = (TextView) v.findViewById(R.id.category);
            TextView price = (TextView) v.findViewById(R.id.price);
            TextView km = (TextView) v.findViewById(R.id.km);

            String format = "DD.MM.YYYY";
            date.setText(new DateTime(e.getBuy_date()).format(format));
            category.setText(e.getCategory().getTitle());


            // Shows price times exchange rate with two decimals, then the currency; for example,
            // price 20 at rate 1.5 gives 30.00 followed by the currency text. The decimal
            // separator follows the device's default locale.
            price.setText(String.format("%.2f %s",e.getPrice()*e.getExchange_rate(), e.getCurrency()));
            km.setText(String.format("%d km", e.getKm()));
            // Even positions (0, 2, 4…) are white and odd ones light grey; the colour is set on
            // every call because a recycled view keeps the colour of its previous position.
            if (position % 2 == 0) {
                v.setBackgroundColor(Color.WHITE);
            } else {
                v.setBackgroundColor(Color.rgb(235, 235, 235));
            }
            return v;
        }
    }
}
