/*
 * Opens and manages the petrol.db SQLite database through ORMLite and hands out cached DAOs for
 * ten entity classes. getHelper returns one shared instance and counts each call. close decrements
 * that count, and only when it reaches zero is the database closed and the shared instance
 * cleared, so every getHelper call needs one matching close. onCreate creates all ten tables, and
 * onUpgrade drops them all and recreates them, so a version change discards stored rows. Each
 * entity has a lazily cached checked Dao and a lazily cached RuntimeExceptionDao.
 */
package pridaza.petrol.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableCarBrand;
import pridaza.petrol.consumption.db.model.TableCarModel;
import pridaza.petrol.consumption.db.model.TableConsumptionEntry;
import pridaza.petrol.consumption.db.model.TableExpenseEntry;
import pridaza.petrol.consumption.db.model.TableExpensesCategory;
import pridaza.petrol.consumption.db.model.TableUser;
import pridaza.petrol.push.model.Push;
import pridaza.petrol.traffic.db.model.Location;
import pridaza.petrol.traffic.db.model.Route;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Database helper class used to manage the creation and upgrading of your database. This class also usually provides the DAOs used by the other classes.
 * 
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = "pridaza.petrol.petrol.db.DatabaseHelper";

	// name of the database file
    private static final String DATABASE_NAME = "petrol.db";

    // any time you make changes to your database object, you may have to increase the database version
    private static final int DATABASE_VERSION = 16;

    /**
     * Shared instance returned by getHelper; null until the first call and again after the last
     * close.
     */
    private static DatabaseHelper helper = null;
    /**
     * Number of getHelper calls not yet matched by close.
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    // the DAO objects we use to access the tables
    private Dao<Location, Long> locationDao = null;
    /**
     * Each entity has a checked Dao field and a RuntimeExceptionDao field, both filled on first
     * request and reused afterwards.
     */
    private RuntimeExceptionDao<Location, Long> locationRuntimeDao = null;
    
    private Dao<Route, Long> routeDao = null;
    private RuntimeExceptionDao<Route, Long> routeRuntimeDao = null;
    
    private Dao<TableCarModel, Long> carModelDao = null;
    private RuntimeExceptionDao<TableCarModel, Long> carModelRuntimeDao = null;
    
    private Dao<Push, Long> pushDao = null;
    private RuntimeExceptionDao<Push, Long> pushRuntimeDao = null;
    
    private Dao<TableCarBrand, Long> carBrandDao = null;
    private RuntimeExceptionDao<TableCarBrand, Long> carBrandRuntimeDao = null;
    
    private Dao<TableUser, Long> userDao = null;
    private RuntimeExceptionDao<TableUser, Long> userRuntimeDao = null;
    
    private Dao<TableCar, Long> carDao = null;
    private RuntimeExceptionDao<TableCar, Long> carRuntimeDao = null;
    
    private Dao<TableConsumptionEntry, Long> consumptionDao = null;
    private RuntimeExceptionDao<TableConsumptionEntry, Long> consumptionRuntimeDao = null;
    
    private Dao<TableExpensesCategory, Long> categoryDao = null;
    private RuntimeExceptionDao<TableExpensesCategory, Long> categoryRuntimeDao = null;
    
    private Dao<TableExpenseEntry, Long> expenseDao = null;
    private RuntimeExceptionDao<TableExpenseEntry, Long> expenseRuntimeDao = null;

    /**
     * Synchronized on the class, which is the same lock close takes, so counting and creation
     * never interleave with closing. For example, two getHelper calls and one close leave the
     * count at 1 and the database open.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (helper == null) {
            helper = new DatabaseHelper(context);
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    /**
     * getHelper wraps this constructor and also counts the use that close later releases.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Each createTable builds a table from the entity's annotations; a failure on any one
        // skips the remaining tables.
        try {
            Log.i(TAG, "onCreate");
            TableUtils.createTable(connectionSource, Location.class);
            TableUtils.createTable(connectionSource, Route.class);
            TableUtils.createTable(connectionSource, TableCarBrand.class);
            TableUtils.createTable(connectionSource, TableCarModel.class);
            TableUtils.createTable(connectionSource, Push.class);
            TableUtils.createTable(connectionSource, TableUser.class);
            TableUtils.createTable(connectionSource, TableCar.class);
            TableUtils.createTable(connectionSource, TableConsumptionEntry.class);
            TableUtils.createTable(connectionSource, TableExpensesCategory.class);
            TableUtils.createTable(connectionSource, TableExpenseEntry.class);
        } catch (SQLException e) {
            Log.e(TAG, "Can't create database", e);
            // The overridden signature cannot throw SQLException, so it is rethrown unchecked and
            // the database open fails.
            throw new RuntimeException(e);
        }

    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(TAG, "onUpgrade");
            // The true flag makes dropTable ignore errors, so a table that does not exist yet does
            // not stop the upgrade.
            TableUtils.dropTable(connectionSource, Location.class, true);
            TableUtils.dropTable(connectionSource, Route.class, true);
            TableUtils.dropTable(connectionSource, TableCarBrand.class, true);
            TableUtils.dropTable(connectionSource, TableCarModel.class, true);
            TableUtils.dropTable(connectionSource, Push.class, true);
            TableUtils.dropTable(connectionSource, TableUser.class, true);
            TableUtils.dropTable(connectionSource, TableCar.class, true);
            TableUtils.dropTable(connectionSource, TableConsumptionEntry.class, true);
            TableUtils.dropTable(connectionSource, TableExpensesCategory.class, true);
            TableUtils.dropTable(connectionSource, TableExpenseEntry.class, true);
            // after we drop the old databases, we create the new ones
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, "Can't drop database", e);
            // Wrapped unchecked for the same reason as in onCreate; the SQLException reaches here
            // only if dropping or recreating a table fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the DAO on first call and then returns the cached one; an SQLException from getDao
     * propagates and leaves the field null.
     */
    public Dao<Location, Long> getLocationDao() throws SQLException {
        if (locationDao == null) {
        	locationDao = getDao(Location.class);
        }
        return locationDao;
    }
    
    /**
     * The returned DAO's methods wrap SQLException in a RuntimeException, so callers need no
     * checked handling.
     */
    public RuntimeExceptionDao<Location, Long> getLocationDataDao() {
        if (locationRuntimeDao == null) {
        	locationRuntimeDao = getRuntimeExceptionDao(Location.class);
        }
        return locationRuntimeDao;
    }
    /**
     * Same lazy caching as getLocationDao, for Route.
     */
    public Dao<Route, Long> getRouteDao() throws SQLException {
        if (routeDao == null) {
        	routeDao = getDao(Route.class);
        }
        return routeDao;
    }
    
    public RuntimeExceptionDao<Route, Long> getRouteDataDao() {
        if (routeRuntimeDao == null) {
        	routeRuntimeDao = getRuntimeExceptionDao(Route.class);
        }
        return routeRuntimeDao;
    }
    
    /**
     * Same lazy caching, for Push; the matching runtime DAO follows.
     */
    public Dao<Push, Long> getPushDao() throws SQLException {
        if (pushDao == null) {
        	pushDao = getDao(Push.class);
        }
        return pushDao;
    }
    
    public RuntimeExceptionDao<Push, Long> getPushDataDao() {
        if (pushRuntimeDao == null) {
        	pushRuntimeDao = getRuntimeExceptionDao(Push.class);
        }
        return pushRuntimeDao;
    }

    /**
     * Unlike the getters that declare SQLException, this one prints the error and returns null;
     * the field stays null, so the next call tries again.
     */
    public Dao<TableCarModel, Long> getCarModelDao() {
        if (carModelDao == null) {
            try {
                carModelDao = getDao(TableCarModel.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return carModelDao;
    }
    
    public RuntimeExceptionDao<TableCarModel, Long> getCarModelDataDao() {
        if (carModelRuntimeDao == null) {
        	carModelRuntimeDao = getRuntimeExceptionDao(TableCarModel.class);
        }
        return carModelRuntimeDao;
    }
    
    /**
     * Same catch-and-return-null handling as getCarModelDao, for brands.
     */
    public Dao<TableCarBrand, Long> getCarBrandDao() {
        if (carBrandDao == null) {
            try {
                carBrandDao = getDao(TableCarBrand.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return carBrandDao;
    }
    
    public RuntimeExceptionDao<TableCarBrand, Long> getCarBrandDataDao() {
        if (carBrandRuntimeDao == null) {
        	carBrandRuntimeDao = getRuntimeExceptionDao(TableCarBrand.class);
        }
        return carBrandRuntimeDao;
    }
    
    /**
     * Declares SQLException like getLocationDao, so callers must handle it.
     */
    public Dao<TableUser, Long> getUserDao() throws SQLException {
        if (userDao == null) {
        	userDao = getDao(TableUser.class);
        }
        return userDao;
    }
    
    public RuntimeExceptionDao<TableUser, Long> getUserDataDao() {
        if (userRuntimeDao == null) {
        	userRuntimeDao = getRuntimeExceptionDao(TableUser.class);
        }
        return userRuntimeDao;
    }
    /**
     * Same pattern for cars; the runtime variant follows.
     */
    public Dao<TableCar, Long> getCarDao() throws SQLException {
        if (carDao == null) {
        	carDao = getDao(TableCar.class);
        }
        return carDao;
    }
    
    public RuntimeExceptionDao<TableCar, Long> getCarDataDao() {
        if (carRuntimeDao == null) {
        	carRuntimeDao = getRuntimeExceptionDao(TableCar.class);
        }
        return carRuntimeDao;
    }
    /**
     * Same pattern for consumption entries.
     */
    public Dao<TableConsumptionEntry, Long> getConsumptionDao() throws SQLException {
        if (consumptionDao == null) {
        	consumptionDao = getDao(TableConsumptionEntry.class);
        }
        return consumptionDao;
    }
    
    public RuntimeExceptionDao<TableConsumptionEntry, Long> getConsumptionDataDao() {
        if (consumptionRuntimeDao == null) {
        	consumptionRuntimeDao = getRuntimeExceptionDao(TableConsumptionEntry.class);
        }
        return consumptionRuntimeDao;
    }
    
    /**
     * Prints the error and returns null on failure, like getCarModelDao.
     */
    public Dao<TableExpensesCategory, Long> getCategoryDao() {
        if (categoryDao == null) {
            try {
            	categoryDao = getDao(TableExpensesCategory.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return categoryDao;
    }
    
    public RuntimeExceptionDao<TableExpensesCategory, Long> getCategoryDataDao() {
        if (categoryRuntimeDao == null) {
        	categoryRuntimeDao = getRuntimeExceptionDao(TableExpensesCategory.class);
        }
        return categoryRuntimeDao;
    }
    
    /**
     * Same declared-exception pattern for expense entries.
     */
    public Dao<TableExpenseEntry, Long> getExpenseDao() throws SQLException {
        if (expenseDao == null) {
        	expenseDao = getDao(TableExpenseEntry.class);
        }
        return expenseDao;
    }
    
    /**
     * Runtime-exception variant for expense entries, cached like the others.
     */
    public RuntimeExceptionDao<TableExpenseEntry, Long> getExpenseDataDao() {
        if (expenseRuntimeDao == null) {
        	expenseRuntimeDao = getRuntimeExceptionDao(TableExpenseEntry.class);
        }
        return expenseRuntimeDao;
    }

    /**
     * Close the database and release resources
     */
    @Override
    public void close() {
        // Takes the same class lock as getHelper, so a new helper cannot be handed out while this
        // one is closing.
        synchronized (DatabaseHelper.class) {
            // Three getHelper calls need three close calls; only the third closes the database.
            if (usageCounter.decrementAndGet() == 0) {
                // Closes the underlying connection source and the SQLite database for this
                // instance.
                super.close();

                // Drops the cached DAOs held on this instance, since they were bound to the
                // now-closed connection.
                locationRuntimeDao = null;
                routeRuntimeDao = null;
                pushRuntimeDao = null;
                routeRuntimeDao = null;
                userDao = null;
                carDao = null;
                categoryDao = null;
                expenseDao = null;
                consumptionDao = null;
                // Clears the shared reference so the next getHelper builds a fresh helper instead
                // of returning this closed one.
                helper = null;
            }
        }
    }
}
