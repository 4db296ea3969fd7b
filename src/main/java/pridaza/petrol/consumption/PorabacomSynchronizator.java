/*
 * Two-way sync of one user's cars, fuel entries, expense categories and expense entries between
 * local ORMLite tables and a remote account. A download of a full account dump comes first. Its
 * result callback merges the dump into the local tables by server id (poraba_id), deletes local
 * rows whose positive server id is missing from the dump, moves the "down" marker and only then
 * starts the upload. The upload walks the user's cars and their children, sending rows with server
 * id 0 as new and changed rows as edits, and writes server ids back from the result callbacks.
 * Every row stamped in one run gets the same time string, taken at construction, and the "down"
 * and "up" markers kept through FastDb decide which rows each phase touches.
 */
package pridaza.petrol.consumption;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.api.petrol.consumption.PorabaResultWithId;
import pridaza.petrol.api.petrol.consumption.UserCar;
import pridaza.petrol.api.petrol.consumption.UserConsumptionEntry;
import pridaza.petrol.api.petrol.consumption.UserDump;
import pridaza.petrol.api.petrol.consumption.UserExpenseEntry;
import pridaza.petrol.api.petrol.consumption.UserExpensesCategory;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableConsumptionEntry;
import pridaza.petrol.consumption.db.model.TableExpenseEntry;
import pridaza.petrol.consumption.db.model.TableExpensesCategory;
import pridaza.petrol.consumption.db.model.TableUser;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Loader;
import pridaza.petrol.essentials.Utils;

import hirondelle.date4j.DateTime;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * One instance covers one sync run: the time stamp is fixed in the constructor, so a new instance
 * is needed for each run that should carry a fresh stamp.
 */
public class PorabacomSynchronizator {

    private static final String TAG = "Synchronizator";
    private Context ctx;
    private String username;
    private String password;
    private Loader mLoader;

    /**
     * Taken once per instance and written as both the "down" and the "up" marker, so a local edit
     * made after construction carries a later updated value and is picked up by the next run.
     */
    DateTime now;
    /**
     * String form of now, written into the created, updated and synced columns of every row this
     * run creates or sends.
     */
    String nowString ="";


    /**
     * The credentials are passed unchanged to every API call of the run, for the download and for
     * every upload.
     */
    public PorabacomSynchronizator(Context ctx, final String username, final String password)
    {
        this.ctx = ctx;
        this.username = username;
        this.password = password;
        now= DateTime.now(TimeZone.getDefault());
        // Each row stamped during the run receives this exact string, so rows touched together
        // share one timestamp.
        nowString =now.format("YYYY-MM-DD hh:mm:ss.fff");
    }

    /**
     * Only the download is started here; the upload is chained from the download's result, so the
     * upload never runs unless a dump has arrived and been stored.
     */
    public void startSynchronization()
    {
        doSyncWithLocalData();
    }


    private void doSyncWithLocalData()
    {
        // On an API error the handler does nothing, so no rows change, the "down" marker stays
        // where it was and no upload is attempted.
        PetrolApp.get().getApi().porabaDumpUser(TAG,this.username,this.password, new Request.OnApiResult<ResponseSingle<UserDump>>() {
            @Override
            public void onApiResult(ResponseSingle<UserDump> object) {
                UserDump userDumpResult = object.getResult();
                try {
                    storeDownloadedData(userDumpResult);
                } catch (SQLException e) {
                    // A SQLException thrown anywhere in the merge ends up here, which also skips
                    // the marker update and the upload at the end of storeDownloadedData.
                    e.printStackTrace();
                }
            }
        }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error error) {

            }
        });
    }

    /**
     * Merges the dump level by level: cars by server id, then each car's gas entries, then each
     * car's expense categories and their entries, running a deletion pass at every level before
     * its matching loop. Gas and expense entries from the server overwrite local rows only when
     * inserted after the previous download. Car and category rows are overwritten every time.
     */
    private void storeDownloadedData(UserDump userDumpResult) throws SQLException {
        DatabaseHelper dbHelper = Utils.getHelper(this.ctx);
        final Dao<TableCar, Long> carDao = dbHelper.getCarDao();
        final Dao<TableConsumptionEntry,Long>consumptionDao=dbHelper.getConsumptionDao();
        final Dao<TableExpensesCategory,Long>categoryDao=dbHelper.getCategoryDao();
        final Dao<TableExpenseEntry,Long>expenseDao=dbHelper.getExpenseDao();
        // Read before anything is written, so every time comparison in this pass uses the marker
        // left by the previous download, not this run's stamp.
        final DateTime latestSync = FastDb.getLatestSync(ctx,"down");
        // A null car list skips both deletion and merging, but the marker still moves and the
        // upload still runs. An empty, non-null array instead reaches checkForDeletedCars with no
        // ids and removes every local car that has a positive server id.
        if (userDumpResult.getCars()!=null) {

            // Local cars that have a positive server id missing from the dump are deleted before
            // matching, so the loop below only updates or creates.
            checkForDeletedCars(ctx, userDumpResult.getCars());

            for (UserCar userCar : userDumpResult.getCars()) {
                TableCar car = null;
                List<TableCar> carsFound = carDao.queryBuilder().where().eq("poraba_id", userCar.getId()).query();
                // Cars are matched by server id. With exactly one match the car is updated; with
                // none it is created. With more than one match, car stays null, and its gas
                // entries and categories are skipped by the null checks below. Fuel id is written
                // only when a car is created.
                if (carsFound.size() == 1) {
                    //edit existing
                    car = carsFound.get(0);
                    car.setBrand_id(userCar.getBrand_id());
                    car.setModel_id(userCar.getType_id());
                    car.setModel_info(userCar.getModel());
                    car.setYear(userCar.getYear());
                    car.setKw(userCar.getPower());
                    car.setCcm(userCar.getCcm());
                    // Only synced is stamped, not updated, so a car refreshed from the server does
                    // not count as a local edit in the upload's updated-versus-marker test.
                    car.setSynced(this.nowString);
                    carDao.update(car);

                } else if (carsFound.size() == 0) {
                    car = new TableCar();
                    car.setPoraba_id(userCar.getId());
                    car.setBrand_id(userCar.getBrand_id());
                    car.setModel_id(userCar.getType_id());
                    car.setModel_info(userCar.getModel());
                    car.setYear(userCar.getYear());
                    car.setKw(userCar.getPower());
                    car.setCcm(userCar.getCcm());
                    car.setFuel_id(userCar.getFuelId());
                    car.setUpdated(this.nowString);
                    car.setSynced(this.nowString);
                    car.setCreated(this.nowString);
                    // The new car is tied to the current user, which is how uploadLocalData,
                    // walking user.getCars(), finds it later.
                    car.setUser(FastDb.getUser(ctx));
                    carDao.create(car);
                }

                if (userCar != null) {
                    if (userCar.getGasEntries() != null && car != null) {
                        //Check for gas entries that are deleted
                        checkForDeletedConsumptions(ctx, userCar.getGasEntries(), car.getId());

                        for (UserConsumptionEntry consumptionEntry : userCar.getGasEntries()) {
                            // The lookup is by server id across all cars, not only this car. A
                            // match is reassigned to this car by setCar below, but only when it
                            // passes the time test.
                            List<TableConsumptionEntry> consumptionsFound = consumptionDao.queryBuilder().where().eq("poraba_id", consumptionEntry.getUsageFuelId()).query();
                            if (consumptionsFound.size() == 1) {
                                //edit
                                TableConsumptionEntry consumptionFound = consumptionsFound.get(0);

                                Date date = new Date(consumptionEntry.getTimeInserted() * 1000L); // *1000 is to convert seconds to milliseconds
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // the format of your date
                                // The seconds value is formatted in the device's default time zone
                                // and parsed back as a zone-less DateTime, so it compares against
                                // latestSync on the same wall-clock basis.
                                DateTime dteLastEdit = new DateTime(sdf.format(date));

                                // Server rows inserted before the last download were already
                                // applied then, so they are skipped, and local values for them
                                // stay as they are.
                                if(dteLastEdit.gt(latestSync))
                                {
                                    consumptionFound.setFuel_type(consumptionEntry.getFuelTypeId());
                                    consumptionFound.setBuy_date(consumptionEntry.getDate());
                                    consumptionFound.setLiters(consumptionEntry.getLiters());
                                    consumptionFound.setKm_rel(consumptionEntry.getKmdiff());
                                    consumptionFound.setKm_abs(consumptionEntry.getKmtotal());
                                    consumptionFound.setTotal_price(consumptionEntry.getPrice());
                                    // The unit price is price over liters rounded to three
                                    // decimals: 50.0 / 33.3 is about 1.5015, times 1000 is about
                                    // 1501.5, which rounds to 1502 and gives 1.502.
                                    consumptionFound.setFuel_price((float)Math.round(consumptionEntry.getPrice() / consumptionEntry.getLiters() * 1000.0f)/1000.0f);
                                    consumptionFound.setGas_station(consumptionEntry.getFuel_company_id());
                                    consumptionFound.setLocation(consumptionEntry.getFuelCompanyLocationId());
                                    consumptionFound.setNotes(consumptionEntry.getDescription());
                                    consumptionFound.setTank_state(consumptionEntry.getType());
                                    consumptionFound.setCar(car);
                                    // As with cars, updated is left alone here, so the upload does
                                    // not treat this downloaded change as a local edit.
                                    consumptionFound.setSynced(this.nowString);
                                    consumptionDao.update(consumptionFound);
                                }

                            }
                            // A separate if rather than an else: a lookup that returns two or more
                            // rows matches neither branch, and that server entry is skipped.
                            if (consumptionsFound.size() == 0) {
                                //create new
                                TableConsumptionEntry consumption = new TableConsumptionEntry();
                                consumption.setPoraba_id(consumptionEntry.getUsageFuelId());
                                consumption.setFuel_type(consumptionEntry.getFuelTypeId());
                                consumption.setBuy_date(consumptionEntry.getDate());
                                consumption.setLiters(consumptionEntry.getLiters());
                                consumption.setKm_rel(consumptionEntry.getKmdiff());
                                consumption.setKm_abs(consumptionEntry.getKmtotal());
                                consumption.setTotal_price(consumptionEntry.getPrice());
                                consumption.setFuel_price((float)Math.round(consumptionEntry.getPrice() / consumptionEntry.getLiters() * 1000.0f)/1000.0f);
                                consumption.setGas_station(consumptionEntry.getFuel_company_id());
                                consumption.setLocation(consumptionEntry.getFuelCompanyLocationId());
                                consumption.setNotes(consumptionEntry.getDescription());
                                consumption.setTank_state(consumptionEntry.getType());
                                consumption.setCar(car);

                                // Downloaded entries are always stored as euros at rate 1.0. The
                                // update branch above never touches currency or exchange rate, so
                                // local values survive there.
                                consumption.setCurrency("EUR");
                                consumption.setExchange_rate(1.0f);

                                // Unlike the update branch, a created row gets updated set to this
                                // run's stamp, which is later than any "up" marker stored by an
                                // earlier run. The upload therefore sees it as changed, and
                                // because its server id is nonzero it is sent as an edit.
                                consumption.setUpdated(this.nowString);
                                consumption.setSynced(this.nowString);
                                consumption.setCreated(this.nowString);
                                consumptionDao.create(consumption);
                            }
                        }

                    }

                    // Categories depend on the car resolved above; when the car lookup found
                    // several rows, car is null and this whole block is skipped.
                    if (userCar.getOtherCategories() != null && car != null) {
                        //There are expense categories for this car
                        for (UserExpensesCategory itemExpensesCategory : userCar.getOtherCategories()) {

                            TableExpensesCategory category = null;
                            List<TableExpensesCategory> categoriesFound = categoryDao.queryBuilder().where().eq("poraba_id", itemExpensesCategory.getId()).query();
                            // Categories have no time test: the title and the car link from the
                            // server replace local values on every download.
                            if (categoriesFound.size() == 1) {
                                //only one found
                                category = categoriesFound.get(0);
                                category.setTitle(itemExpensesCategory.getVal());
                                category.setCar(car);
                                category.setSynced(this.nowString);
                                categoryDao.update(category);

                            }
                            // A new category is bound to the car resolved above for this server
                            // car. With more than one match, category stays null and its entries
                            // are skipped, as a car's are.
                            if (categoriesFound.size() == 0) {
                                category = new TableExpensesCategory();
                                category.setPoraba_id(itemExpensesCategory.getId());
                                category.setTitle(itemExpensesCategory.getVal());
                                category.setCar(car);
                                category.setCreated(this.nowString);
                                category.setSynced(this.nowString);
                                category.setUpdated(this.nowString);
                                categoryDao.create(category);
                            }

                            if (itemExpensesCategory.getEntries() != null && category != null) {
                                //Check for deletion
                                checkForDeletedExpenses(ctx, itemExpensesCategory.getEntries(), category.getId());

                                for (UserExpenseEntry userExpenseEntry : itemExpensesCategory.getEntries()) {
                                    TableExpenseEntry entry = null;
                                    // Like gas entries, expense entries are matched by server id
                                    // across all categories; the update sets the category only
                                    // when the time test passes.
                                    List<TableExpenseEntry> expensesFound = expenseDao.queryBuilder().where().eq("poraba_id", userExpenseEntry.getId()).query();
                                    if (expensesFound.size() == 1) {
                                        //only one found
                                        entry = expensesFound.get(0);

                                        Date date = new Date(userExpenseEntry.getTimeInserted() * 1000L); // *1000 is to convert seconds to milliseconds
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // the format of your date
                                        DateTime dteLastEdit = new DateTime(sdf.format(date));

                                        // Same gate as for gas entries: only server rows inserted
                                        // since the previous download replace local values.
                                        if(dteLastEdit.gt(latestSync)) {
                                            entry.setBuy_date(userExpenseEntry.getDate());
                                            entry.setPrice(userExpenseEntry.getPrice());
                                            entry.setKm(userExpenseEntry.getKm());
                                            entry.setNotes(userExpenseEntry.getDescription());
                                            entry.setCategory(category);
                                            entry.setSynced(this.nowString);
                                            expenseDao.update(entry);
                                        }

                                    }
                                    // Two or more matches hit neither branch, so that server entry
                                    // is skipped without error.
                                    if (expensesFound.size() == 0) {
                                        entry = new TableExpenseEntry();
                                        entry.setPoraba_id(userExpenseEntry.getId());
                                        entry.setBuy_date(userExpenseEntry.getDate());
                                        entry.setPrice(userExpenseEntry.getPrice());
                                        entry.setKm(userExpenseEntry.getKm());
                                        entry.setNotes(userExpenseEntry.getDescription());
                                        entry.setCategory(category);
                                        // Currency and rate are set only on creation, as for gas
                                        // entries.
                                        entry.setExchange_rate(1.0f);
                                        entry.setCurrency("EUR");
                                        entry.setUpdated(this.nowString);
                                        entry.setSynced(this.nowString);
                                        entry.setCreated(this.nowString);
                                        expenseDao.create(entry);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        //THE SYNCHING UP FROM SERVER PART IS READY

        FastDb.setLatestSync(now,ctx,"down");

        //NOW WE SHOULD SYNCH AND UP TO SERVER
        Log.i("petrol","Synching to server");
        // Runs on the same thread as the download callback, after the "down" marker has moved. A
        // SQLException thrown earlier in this method skips it.
        uploadLocalData();

    }

    /**
     * Builds the list of server ids, then deletes every local car whose server id is positive but
     * not in that list. Cars with server id 0 or below have never been confirmed by the server and
     * are kept.
     */
    private void checkForDeletedCars(Context ctx, UserCar[] userCars) {
        ArrayList<Long> serverIds = new ArrayList<>(); // Server entry id's
        for(int i=0;i<userCars.length;i++)
            serverIds.add(userCars[i].getId());

        try {
            DatabaseHelper dbHelper = Utils.getHelper(this.ctx);
            Dao<TableCar,Long> carDao = dbHelper.getCarDao();
            // Scans all car rows in the table, not only the current user's.
            List<TableCar> ourCars = carDao.queryForAll();
            for(int i=0;i<ourCars.size();i++)
            {
                TableCar oneEntry = ourCars.get(i);
                if(oneEntry.getPoraba_id()>0) {
                    //Already known to the server
                    long ourPorabaId = oneEntry.getPoraba_id();
                    // serverIds holds boxed Long values and contains compares them with equals, so
                    // the test is by numeric value. Each lookup scans the whole list.
                    if (!serverIds.contains(ourPorabaId)) {
                        //This entry with porabaId does not exists anymore
                        Log.e("petrol","Will delete car id "+ourPorabaId);
                        carDao.delete(oneEntry);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same pattern as checkForDeletedCars, but limited to entries whose expenses_category_id is
     * the given local category id.
     */
    private void checkForDeletedExpenses(Context ctx, UserExpenseEntry[] userExpenseEntries, long category_id) {
        ArrayList<Long> serverIds = new ArrayList<>(); // Server entry id's
        for(int i=0;i<userExpenseEntries.length;i++)
            serverIds.add(userExpenseEntries[i].getId());

        try {
            DatabaseHelper dbHelper = Utils.getHelper(this.ctx);
            Dao<TableExpenseEntry,Long> expenseDao = dbHelper.getExpenseDao();
            List<TableExpenseEntry> expensesCat = expenseDao.queryBuilder().where().eq("expenses_category_id", category_id).query();
            for(int i=0;i<expensesCat.size();i++)
            {
                TableExpenseEntry oneEntry = expensesCat.get(i);
                // Entries with server id 0 are local additions still waiting for upload, so they
                // are never removed here.
                if(oneEntry.getPoraba_id()>0) {
                    //Already known to the server
                    long ourPorabaId = oneEntry.getPoraba_id();
                    if (!serverIds.contains(ourPorabaId)) {
                        //This entry with porabaId does not exists anymore
                        Log.e("petrol","Will delete expense entry id "+ourPorabaId);
                        expenseDao.delete(oneEntry);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same pattern, limited to consumption rows whose car_id is the given local car id. The server
     * list is built from usage fuel ids, the same key the merge loop matches on.
     */
    private void checkForDeletedConsumptions(Context ctx, UserConsumptionEntry[] userConsumptionEntries, long car_id) {
        ArrayList<Long> serverIds = new ArrayList<>(); // Server entry id's
        for(int i=0;i<userConsumptionEntries.length;i++)
            serverIds.add(userConsumptionEntries[i].getUsageFuelId());

        try {
            DatabaseHelper dbHelper = Utils.getHelper(this.ctx);
            Dao<TableConsumptionEntry,Long> consumptionDao = dbHelper.getConsumptionDao();
            List<TableConsumptionEntry> ourEntries = consumptionDao.queryBuilder().where().eq("car_id", car_id).query();
            for(int i=0;i<ourEntries.size();i++)
            {
                TableConsumptionEntry oneEntry = ourEntries.get(i);
                // Rows with no server id yet are kept, so entries added offline survive the
                // download.
                if(oneEntry.getPoraba_id()>0) {
                    //Already known to the server
                    long ourPorabaId = oneEntry.getPoraba_id();
                    if (!serverIds.contains(ourPorabaId)) {
                        //This entry with porabaId does not exists anymore
                        Log.e("petrol","Will delete entry id "+ourPorabaId);
                        consumptionDao.delete(oneEntry);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public, so it can also run without a download first. For each of the user's cars it decides
     * between skip, create and edit, then hands off to the child uploads. Children of a car that
     * is sent here are uploaded only from that send's result callback.
     */
    public void uploadLocalData() {
        try {
            DatabaseHelper dbHelper = Utils.getHelper(this.ctx);
            final Dao<TableCar, Long> carDao = dbHelper.getCarDao();
            TableUser user = FastDb.getUser(ctx);
            // All decisions in this pass compare against the marker as it was before this run. The
            // same value is passed to every child upload and restored on edit errors.
            final DateTime latestSync = FastDb.getLatestSync(ctx, "up");

            for (final TableCar car : user.getCars()) {

                // Parses the stored updated string, such as this run's stamp in YYYY-MM-DD
                // hh:mm:ss.fff form, for comparison with the marker.
                DateTime carUpdated = new DateTime(car.getUpdated());
                // An unchanged car is one not updated after the marker, with a nonzero server id
                // and a synced stamp. Only its children are checked, and only when the server id
                // is positive.
                if (!carUpdated.gt(latestSync) && car.getPoraba_id()!=0 && car.getSynced()!=null) {
                    if (car.getPoraba_id() > 0) {
                        uploadConsumptionEntriesForSynchedCar(car, latestSync);
                        uploadExpenseCategoriesForSynchedCar(car, latestSync);
                    }
                } else {
                    // Reached when the car changed, was never synced, or has no server id. Id 0
                    // means a create; any other id, including a negative one, goes to the edit
                    // branch.
                    if (car.getPoraba_id() == 0) {
                        //This is a new car, insert
                        PetrolApp.get().getApi().porabaSendCar(TAG,
                                this.username,
                                this.password,
                                car.getBrand_id(),
                                car.getModel_id(),
                                car.getModel_info(),
                                car.getFuel_id(),
                                car.getYear(),
                                car.getCcm(),
                                car.getKw(),
                                car.getIs_public(),
                                car.getShow_location(),
                                car.getPoraba_id(),
                                false,
                                new Request.OnApiResult<ResponseSingle<PorabaResultWithId>>() {
                                    @Override
                                    public void onApiResult(ResponseSingle<PorabaResultWithId> object) {
                                        try {
                                            PorabaResultWithId result = object.getResult();
                                            // The server's id replaces the 0, and the children are
                                            // uploaded after it because they are sent with
                                            // car.getPoraba_id().
                                            car.setPoraba_id(result.getId());
                                            car.setSynced(nowString);
                                            carDao.update(car);

                                            uploadConsumptionEntriesForSynchedCar(car,latestSync);
                                            uploadExpenseCategoriesForSynchedCar(car,latestSync);

                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Request.OnApiError() {
                                    @Override
                                    public void onApiError(pridaza.petrol.api.Error error) {
                                        // No marker reset is needed: the car keeps server id 0,
                                        // which alone selects it for a create on the next run. Its
                                        // children are not sent this run.
                                        Log.w("petrol", "Upload expense car error");
                                    }
                                }
                        );
                    } else {
                        //This is an edit
                        PetrolApp.get().getApi().porabaSendCar(TAG,
                                this.username,
                                this.password,
                                car.getBrand_id(),
                                car.getModel_id(),
                                car.getModel_info(),
                                car.getFuel_id(),
                                car.getYear(),
                                car.getCcm(),
                                car.getKw(),
                                car.getIs_public(),
                                car.getShow_location(),
                                car.getPoraba_id(),
                                true,
                                new Request.OnApiResult<ResponseSingle<PorabaResultWithId>>() {
                                    @Override
                                    public void onApiResult(ResponseSingle<PorabaResultWithId> object) {
                                        try {
                                            PorabaResultWithId result = object.getResult();
                                            // The edit response's id is also written back, so the
                                            // local row follows whatever id the server returns.
                                            car.setPoraba_id(result.getId());
                                            car.setSynced(nowString);
                                            carDao.update(car);
                                            uploadConsumptionEntriesForSynchedCar(car, latestSync);
                                            uploadExpenseCategoriesForSynchedCar(car, latestSync);

                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Request.OnApiError() {
                                    @Override
                                    public void onApiError(pridaza.petrol.api.Error error) {
                                        Log.w("petrol", "Upload car error");
                                        // Restores the old marker so the failed edit still counts
                                        // as changed next time. This only sticks if the callback
                                        // fires after the marker is set to now below.
                                        FastDb.setLatestSync(latestSync, ctx, "up");
                                    }
                                }
                        );

                    }
                }


            }
            // The "up" marker moves now; an edit whose send reports an error moves it back, so the
            // next upload sends that edit again.
            FastDb.setLatestSync(now,ctx,"up");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends each changed or never-synced gas entry of the car under the car's server id. Callers
     * reach it only with a positive server id, either stored already or just returned by the
     * server.
     */
    private void uploadConsumptionEntriesForSynchedCar(final TableCar car, final DateTime latestSync) throws SQLException {
        DatabaseHelper dbHelper = Utils.getHelper(this.ctx);
        final Dao<TableConsumptionEntry,Long> consumptionDao = dbHelper.getConsumptionDao();
        // Reads the car's loaded collection of entries directly, not through a fresh query.
        for (final TableConsumptionEntry cEntry : car.consumption_entries) {
            DateTime cUpdated = new DateTime(cEntry.getUpdated());
            // The same unchanged test as for cars, written with an empty branch: nothing is sent
            // for such entries.
            if (!cUpdated.gt(latestSync) && cEntry.getPoraba_id()!=0 && cEntry.getSynced()!=null) {
                // Unchanged since the last upload
            } else {
                // Id 0 goes out as a create with edit flag false, and the returned id is stored.
                // Any other id goes out as an edit.
                if (cEntry.getPoraba_id() == 0) {
                    //New
                    PetrolApp.get().getApi().porabaSendGasEntry(TAG, this.username, this.password,
                            car.getPoraba_id(),
                            cEntry.getBuy_date(),
                            cEntry.getFuel_type(),
                            cEntry.getLiters(),
                            cEntry.getTotal_price(),
                            cEntry.getKm_abs(),
                            cEntry.getKm_rel(),
                            cEntry.getTank_state(),
                            cEntry.getGas_station(),
                            cEntry.getLocation(),
                            cEntry.getNotes(),
                            cEntry.getPoraba_id(),
                            false,
                            new Request.OnApiResult<ResponseSingle<PorabaResultWithId>>() {
                                @Override
                                public void onApiResult(ResponseSingle<PorabaResultWithId> object) {
                                    try {
                                        PorabaResultWithId result = object.getResult();
                                        cEntry.setPoraba_id(result.getId());
                                        cEntry.setSynced(nowString);
                                        consumptionDao.update(cEntry);
                                    } catch (SQLException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }, new Request.OnApiError() {
                                @Override
                                public void onApiError(pridaza.petrol.api.Error error) {
                                    // As with cars, a failed create keeps server id 0 and is
                                    // retried next run without touching the marker.
                                    Log.w("petrol", "Upload consumption entry error");
                                }
                            }
                    );
                } else {

                    PetrolApp.get().getApi().porabaSendGasEntry(TAG, this.username, this.password,
                            car.getPoraba_id(),
                            cEntry.getBuy_date(),
                            cEntry.getFuel_type(),
                            cEntry.getLiters(),
                            cEntry.getTotal_price(),
                            cEntry.getKm_abs(),
                            cEntry.getKm_rel(),
                            cEntry.getTank_state(),
                            cEntry.getGas_station(),
                            cEntry.getLocation(),
                            cEntry.getNotes(),
                            cEntry.getPoraba_id(),
                            true,
                            new Request.OnApiResult<ResponseSingle<PorabaResultWithId>>() {
                                @Override
                                public void onApiResult(ResponseSingle<PorabaResultWithId> object) {
                                    try {
                                        PorabaResultWithId result = object.getResult();
                                        // The returned id is written back here as well, as in the
                                        // car edit path.
                                        cEntry.setPoraba_id(result.getId());
                                        cEntry.setSynced(nowString);
                                        consumptionDao.update(cEntry);
                                    } catch (SQLException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }, new Request.OnApiError() {
                                @Override
                                public void onApiError(pridaza.petrol.api.Error error) {
                                    Log.w("petrol", "Upload consumption entry error");
                                    // Rolls the "up" marker back so this entry is selected again
                                    // next run.
                                    FastDb.setLatestSync(latestSync, ctx, "up");
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Categories are only ever sent as creates: a category is sent when it has no server id or no
     * synced stamp, and local title changes to an already synced category are not uploaded.
     * Expenses follow for each category that has a positive server id.
     */
    private void uploadExpenseCategoriesForSynchedCar(final TableCar car, final DateTime latestSync) throws SQLException {
        DatabaseHelper dbHelper = Utils.getHelper(this.ctx);
        final Dao<TableExpensesCategory,Long>categoryDao=dbHelper.getCategoryDao();

        for (final TableExpensesCategory cEntry : car.expensesCategories) {
            if (cEntry.getPoraba_id()==0 ||  cEntry.getSynced()==null) {
                // Only the car's server id and the title are sent, with no edit flag or existing
                // id.
                PetrolApp.get().getApi().porabaSendCategory(TAG, this.username, this.password,
                        car.getPoraba_id(),
                        cEntry.getTitle(),
                        new Request.OnApiResult<ResponseSingle<PorabaResultWithId>>() {
                            @Override
                            public void onApiResult(ResponseSingle<PorabaResultWithId> object) {
                                try {
                                    PorabaResultWithId result = object.getResult();
                                    cEntry.setPoraba_id(result.getId());
                                    cEntry.setSynced(nowString);
                                    categoryDao.update(cEntry);
                                    // Expenses of a new category are sent only after its server id
                                    // is stored, since each expense is sent under
                                    // cEntry.getPoraba_id().
                                    uploadExpensesForSynchedCategory(cEntry, latestSync);
                                } catch (SQLException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }, new Request.OnApiError() {
                            @Override
                            public void onApiError(pridaza.petrol.api.Error error) {
                                // The category keeps server id 0 and its expenses stay unsent
                                // until a later run succeeds; the marker is not touched.
                                Log.w("petrol", "Upload expense category error");
                            }
                        }
                );
            } else {
                // Categories with a negative server id fall through both branches, and their
                // expenses are not sent.
                if (cEntry.getPoraba_id()>0) {
                    uploadExpensesForSynchedCategory(cEntry, latestSync);
                }
            }
        }
    }

    /**
     * Sends each changed, new or never-synced expense of a category under the category's server
     * id, as a create when its own server id is 0 and as an edit otherwise.
     */
    private void uploadExpensesForSynchedCategory(final TableExpensesCategory cEntry, final DateTime latestSync) throws SQLException {
        DatabaseHelper dbHelper = Utils.getHelper(this.ctx);
        final Dao<TableExpenseEntry,Long>expenseDao=dbHelper.getExpenseDao();

        for (final TableExpenseEntry  eEntry: cEntry.expense_entries) {
            DateTime eUpdated = new DateTime(eEntry.getUpdated());

            // The inverse of the skip test used for cars and gas entries: sent when updated after
            // the marker, without a server id, or never synced.
            if (eUpdated.gt(latestSync) || eEntry.getPoraba_id()==0 || eEntry.getSynced()==null) {

                if (eEntry.getPoraba_id()==0) {
                    PetrolApp.get().getApi().porabaSendExpense(TAG, this.username, this.password,

                            cEntry.getPoraba_id(),
                            eEntry.getBuy_date(),
                            eEntry.getPrice(),
                            eEntry.getKm(),
                            eEntry.getNotes(),
                            eEntry.getPoraba_id(),
                            false,
                            new Request.OnApiResult<ResponseSingle<PorabaResultWithId>>() {
                                @Override
                                public void onApiResult(ResponseSingle<PorabaResultWithId> object) {
                                    try {
                                        PorabaResultWithId result = object.getResult();
                                        // Stores the server's id so the next run treats this row
                                        // as known and does not create it again.
                                        eEntry.setPoraba_id(result.getId());
                                        eEntry.setSynced(nowString);
                                        expenseDao.update(eEntry);
                                    } catch (SQLException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }, new Request.OnApiError() {
                                @Override
                                public void onApiError(pridaza.petrol.api.Error error) {
                                    Log.w("petrol", "Upload expense entry error");
                                }
                            }
                    );
                } else {

                    PetrolApp.get().getApi().porabaSendExpense(TAG, this.username, this.password,

                            cEntry.getPoraba_id(),
                            eEntry.getBuy_date(),
                            eEntry.getPrice(),
                            eEntry.getKm(),
                            eEntry.getNotes(),
                            eEntry.getPoraba_id(),
                            true,
                            new Request.OnApiResult<ResponseSingle<PorabaResultWithId>>() {
                                @Override
                                public void onApiResult(ResponseSingle<PorabaResultWithId> object) {
                                    try {
                                        // Unlike the car and gas-entry edits, the edit result's id
                                        // is not written back; only the synced stamp changes.
                                        eEntry.setSynced(nowString);
                                        expenseDao.update(eEntry);
                                    } catch (SQLException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }, new Request.OnApiError() {
                                @Override
                                public void onApiError(pridaza.petrol.api.Error error) {
                                    Log.w("petrol", "Upload expense entry error");
                                    // Puts the old "up" marker back so the edited expense passes
                                    // the updated test again on the next run.
                                    FastDb.setLatestSync(latestSync, ctx, "up");
                                }
                            }
                    );
                }
            }
        }
    }


}
