/*
 * Opens the existing SQLite database "petrol" through ORMLite and gives access to its cars,
 * expense category, expenses and consumption tables. It never builds or migrates a schema:
 * onCreate and onUpgrade only log, so it can only read a database whose tables are already
 * present. Callers share one instance obtained from getHelper, and every getHelper call must be
 * paired with one close. Only the close that brings the usage count to zero really closes the
 * connection and discards the shared instance. Each table has a checked Dao and a
 * RuntimeExceptionDao getter, and each getter creates its DAO on first use and then returns the
 * cached object.
 */
package pridaza.petrol.consumption.db.old;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class OldDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Tag attached to the log messages from onCreate and onUpgrade.
     */
    private static final String TAG = "pridaza.petrol.petrol.db.OldDatabaseHelper";

    private static final String DATABASE_NAME = "petrol";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. A lower stored version
     * triggers onUpgrade, which here only logs. A higher one goes to onDowngrade, which is not
     * overridden here.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Counts getHelper calls not yet matched by close. It is static, so it outlives a discarded
     * instance and starts again from zero for the next one.
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);
    // the DAO object we use to access the cars table
    private Dao<OldTableCar, Long> oldTableCarsDao = null;
    /**
     * Runtime variant for the same table: its methods throw unchecked exceptions instead of
     * SQLException.
     */
    private RuntimeExceptionDao<OldTableCar, Long> oldTableCarsRuntimeDao = null;
    // the DAO object we use to access the expenses_category table
    private Dao<OldTableExpensesCategory, Long> oldTableExpensesCategoriesDao = null;
    private RuntimeExceptionDao<OldTableExpensesCategory, Long> oldTableExpensesCategoriesRuntimeDao = null;
    // the DAO object we use to access the expenses table
    private Dao<OldTableExpenses, Long> oldTableExpensesDao = null;
    private RuntimeExceptionDao<OldTableExpenses, Long> oldTableExpensesRuntimeDao = null;
    // the DAO object we use to access the consumption table
    private Dao<OldTableConsumption, Long> oldTableConsumptionsDao = null;
    private RuntimeExceptionDao<OldTableConsumption, Long> oldTableConsumptionsRuntimeDao = null;
    /**
     * Shared instance, read and replaced only while holding the OldDatabaseHelper class lock in
     * getHelper and close.
     */
    private static OldDatabaseHelper helper = null;


    /**
     * Instantiates a new old database helper.
     *
     * @param context the context
     */
    public OldDatabaseHelper(Context context) {
        // A null cursor factory makes SQLite use its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds the instance on the first call, or on the first call after the last close, and counts
     * every call. For example, two callers make the count 2. The first close lowers it to 1 and
     * the connection stays open, while the second close lowers it to 0 and shuts it.
     */
    public static synchronized OldDatabaseHelper getHelper(Context context) {
        if (helper == null) {
            helper = new OldDatabaseHelper(context);
        }

        usageCounter.incrementAndGet();
        return helper;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase,
     * com.j256.ormlite.support.ConnectionSource)
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Runs when the file has no stored version, which is a new database. It creates nothing,
        // so a fresh file has no tables and queries through the DAOs find none of the expected
        // tables.
        Log.e(TAG, "Won't create old_petrol database");
    }

    /*
     * (non-Javadoc)
     *
     * @see com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase,
     * com.j256.ormlite.support.ConnectionSource, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Leaves the schema untouched. SQLiteOpenHelper still records the new version once this
        // returns, so later opens do not call it again.
        Log.e(TAG, "Won't upgrade old_petrol database");
    }

    @Override
    public void close() {
        // Only the last user really closes the connection. It then drops the cached Dao objects
        // and the shared instance, so the next getHelper builds a fresh helper. It holds the same
        // lock as getHelper, so no helper is handed out while it closes.
        synchronized (OldDatabaseHelper.class) {
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                oldTableCarsDao = null;
                oldTableExpensesCategoriesDao = null;
                oldTableExpensesDao = null;
                oldTableConsumptionsDao = null;
                helper = null;
            }
        }
    }

    /**
     * Creates the DAO through getDao only on the first call, and later calls return the same
     * object. The method is not synchronized, so two threads calling it at once can each create a
     * DAO.
     */
    public Dao<OldTableCar, Long> getOldTableCarsDao() throws SQLException {
        if (oldTableCarsDao == null) {
            oldTableCarsDao = getDao(OldTableCar.class);
        }
        return oldTableCarsDao;
    }

    /**
     * Same lazy caching as the checked getter, using getRuntimeExceptionDao.
     */
    public RuntimeExceptionDao<OldTableCar, Long> getOldTableCarsDataDao() {
        if (oldTableCarsRuntimeDao == null) {
            oldTableCarsRuntimeDao = getRuntimeExceptionDao(OldTableCar.class);
        }
        return oldTableCarsRuntimeDao;
    }

    /**
     * Lazily creates and caches the checked DAO for the expense category table.
     */
    public Dao<OldTableExpensesCategory, Long> getOldTableExpensesCategoryDao() throws SQLException {
        if (oldTableExpensesCategoriesDao == null) {
            oldTableExpensesCategoriesDao = getDao(OldTableExpensesCategory.class);
        }
        return oldTableExpensesCategoriesDao;
    }

    public RuntimeExceptionDao<OldTableExpensesCategory, Long> getOldTableExpensesCategoriesDataDao() {
        if (oldTableExpensesCategoriesRuntimeDao == null) {
            oldTableExpensesCategoriesRuntimeDao = getRuntimeExceptionDao(OldTableExpensesCategory.class);
        }
        return oldTableExpensesCategoriesRuntimeDao;
    }

    /**
     * Lazily creates and caches the checked DAO for the expenses table.
     */
    public Dao<OldTableExpenses, Long> getOldTableExpensesDao() throws SQLException {
        if (oldTableExpensesDao == null) {
            oldTableExpensesDao = getDao(OldTableExpenses.class);
        }
        return oldTableExpensesDao;
    }

    public RuntimeExceptionDao<OldTableExpenses, Long> getOldTableExpensesDataDao() {
        if (oldTableExpensesRuntimeDao == null) {
            oldTableExpensesRuntimeDao = getRuntimeExceptionDao(OldTableExpenses.class);
        }
        return oldTableExpensesRuntimeDao;
    }

    /**
     * Lazily creates and caches the checked DAO for the consumption table.
     */
    public Dao<OldTableConsumption, Long> getOldTableConsumptionsDao() throws SQLException {
        if (oldTableConsumptionsDao == null) {
            oldTableConsumptionsDao = getDao(OldTableConsumption.class);
        }
        return oldTableConsumptionsDao;
    }

    /**
     * Runtime variant for consumption rows, cached in its own field and separate from the checked
     * DAO above.
     */
    public RuntimeExceptionDao<OldTableConsumption, Long> getOldTableConsumptionsDataDao() {
        if (oldTableConsumptionsRuntimeDao == null) {
            oldTableConsumptionsRuntimeDao = getRuntimeExceptionDao(OldTableConsumption.class);
        }
        return oldTableConsumptionsRuntimeDao;
    }
}
