/*
 * Static helpers that read and write the app's local tables through the helper returned by
 * Utils.getHelper. All user state lives in one TableUser row with id 1, which getUser creates on
 * first access. The credential, sync-time and default-car helpers each fetch that row, change one
 * field and write it back with update. Errors are caught and printed, so callers get null, false
 * or a default value instead of an exception.
 */
package pridaza.petrol.consumption;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import pridaza.petrol.R;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableCarBrand;
import pridaza.petrol.consumption.db.model.TableCarModel;
import pridaza.petrol.consumption.db.model.TableUser;
import pridaza.petrol.essentials.Utils;

import hirondelle.date4j.DateTime;

import java.sql.SQLException;
import java.util.List;
import java.util.TimeZone;

public class FastDb {

    /**
     * Returns the single user row with id 1, inserting an empty one on first use so that later
     * updates have a row to change; it returns null only if the query or the insert throws.
     */
    public static TableUser getUser(Context ctx) {
        TableUser user = null;
        try {
            Dao<TableUser, Long> userDao = Utils.getHelper(ctx).getUserDao();
            user = userDao.queryForId((long) 1);
            if (user == null) {
                user = new TableUser();
                user.setId((long) 1);
                userDao.create(user);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Returns true if at least one car brand is stored in the database.
     */
    public static boolean areBrandsDownloaded(Context ctx) {
        boolean areDownloaded = false;
        try {
            Dao<TableCarBrand, Long> carBrandsDao = Utils.getHelper(ctx).getCarBrandDao();
            List<TableCarBrand> brands = carBrandsDao.queryForAll();
            // Every brand is loaded just to test for a non-empty table; any exception counts as
            // not downloaded.
            if (brands.size() > 0) {
                areDownloaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return areDownloaded;
    }

    /**
     * Returns all brands, or null when the query throws; the elapsed-time log line is written only
     * in that error case.
     */
    public static List<TableCarBrand> getPorabaCarBrands(Context ctx) {
        long start = System.currentTimeMillis();
        List<TableCarBrand> carBrands = null;
        try {
            Dao<TableCarBrand, Long> carBrandsDao = Utils.getHelper(ctx).getCarBrandDao();
            carBrands = carBrandsDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            long passed = (System.currentTimeMillis() - start);
            Log.w("petrol", "Load brandov iz db:" + passed);
        }
        return carBrands;
    }

    public static List<TableCarModel> getPorabaCarModels(Context ctx, long brandId) {
        long start = System.currentTimeMillis();
        List<TableCarModel> carModels = null;
        try {
            Dao<TableCarModel, Long> carModelsDao = Utils.getHelper(ctx).getCarModelDao();
            // Filters on the tableCarBrand foreign column, so brandId must be the brand's database
            // id.
            carModels = carModelsDao.queryBuilder().where().eq("tableCarBrand", brandId).query();
        } catch (SQLException e) {
            e.printStackTrace();
            long passed = (System.currentTimeMillis() - start);
            Log.w("petrol", "Load modelov iz db:" + passed);
        }
        return carModels;
    }

    /**
     * Joins the brand title and the model title with a space. If either id matches no row, the
     * downloading_models string is returned. The "Your car" default is left only when a query
     * throws.
     */
    public static String getBrandAndModelFromIds(Context ctx, long brandID, long modelID) {
        String brandAndModelText = "Your car";
        try {
            Dao<TableCarModel, Long> carModelsDao = Utils.getHelper(ctx).getCarModelDao();
            Dao<TableCarBrand, Long> carBrandsDao = Utils.getHelper(ctx).getCarBrandDao();
            List<TableCarModel> carModels = carModelsDao.queryBuilder().where().eq("_id", modelID).query();
            List<TableCarBrand> carBrands = carBrandsDao.queryBuilder().where().eq("_id", brandID).query();
            if (carBrands.size() == 0 || carModels.size() == 0) {
                brandAndModelText = ctx.getString(R.string.downloading_models);
            } else {
                brandAndModelText = carBrands.get(0).getTitle() + " " + carModels.get(0).getTitle();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return brandAndModelText;
    }

    /**
     * Returns null when the id matches no row: get(0) on the empty result throws
     * IndexOutOfBoundsException, which the broad catch prints and swallows.
     */
    public static TableCar getCarWithId(Context ctx, long id) {
        TableCar car = null;
        try {
            Dao<TableCar, Long> carDao = Utils.getHelper(ctx).getCarDao();
            car = carDao.queryBuilder().where().eq("_id", id).query().get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return car;
    }

    /**
     * Writes both credentials onto the single user row; true means the update ran without
     * SQLException.
     */
    public static boolean storePorabaUsernameAndPassword(final String user, final String pass, Context ctx) {
        try {
            Dao<TableUser, Long> userDao = Utils.getHelper(ctx).getUserDao();
            TableUser dbUser = getUser(ctx);
            dbUser.setPoraba_username(user);
            dbUser.setPoraba_password(pass);
            //TODO encrypt pass
            userDao.update(dbUser);

            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * syncType "up" reads the upload timestamp, and any other value reads the download one. A null
     * or empty stored value falls back to the current time in the default time zone, so a user who
     * has never synced gets now rather than null. Values are text in the same pattern that
     * setLatestSync writes, which is why DateTime can parse them back.
     */
    public static DateTime getLatestSync(Context ctx, String syncType) {
        TableUser user = FastDb.getUser(ctx);
        String lsString;
        if (syncType.equals("up")) {
            lsString = user.getLatest_upload_sync();
        } else {
            lsString = user.getLatest_download_sync();
        }
        if (lsString == null || lsString.length() < 1) {
            DateTime now = DateTime.now(TimeZone.getDefault());
            lsString = now.format("YYYY-MM-DD hh:mm:ss.fff");
        }
        DateTime latestSync = new DateTime(lsString);
        return latestSync;
    }

    public static void setLatestSync(DateTime now, Context ctx, String syncType) {
        try {
            Dao<TableUser, Long> userDao = Utils.getHelper(ctx).getUserDao();
            TableUser user = FastDb.getUser(ctx);
            if (syncType.equals("up")) {
                // Same pattern as the fallback in getLatestSync, so every stored timestamp is read
                // back the same way.
                user.setLatest_upload_sync(now.format("YYYY-MM-DD hh:mm:ss.fff"));
            } else {
                user.setLatest_download_sync(now.format("YYYY-MM-DD hh:mm:ss.fff"));
            }

            userDao.update(user);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logged in means both stored username and password are non-empty strings; a SQLException
     * gives false.
     */
    public static boolean isUserLoggedInToPoraba(Context ctx) {
        try {
            Utils.getHelper(ctx).getUserDao();
            final TableUser user = FastDb.getUser(ctx);
            if (!user.getPoraba_username().isEmpty() && !user.getPoraba_password().isEmpty()) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Stores the id without checking that such a car exists; getDefaultCar resets a stale id when
     * it next runs.
     */
    public static void setDefaultCar(Context ctx, long carId){
        try {
            Dao<TableUser, Long> userDao = Utils.getHelper(ctx).getUserDao();
            TableUser user = FastDb.getUser(ctx);
            user.setDefault_car_id(carId);
            userDao.update(user);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * A positive stored id is searched for among all cars and returned when found. Otherwise the
     * id is reset to 0 and the method calls itself once, landing in the else branch. That branch
     * stores and returns the first car from queryForAll, or null when there are no cars. Example:
     * stored id 7 with cars 3 and 5 resets to 0, then stores 3 and returns car 3.
     */
    public static TableCar getDefaultCar(Context ctx){
        TableCar car = null;
        TableUser user = FastDb.getUser(ctx);
        long default_car_id = user.getDefault_car_id();
        if(default_car_id>0){
            try {
                Dao<TableCar, Long> carDao = Utils.getHelper(ctx).getCarDao();
                List<TableCar> carsList = carDao.queryForAll();
                if (carsList.size() > 0) {
                    for(int i=0; i<carsList.size(); i++){
                        if(carsList.get(i).getId()==default_car_id){
                            user.setDefault_car_id(carsList.get(i).getId());
                            Dao<TableUser, Long> userDao = Utils.getHelper(ctx).getUserDao();
                            userDao.update(user);
                            return carsList.get(i);
                        }
                    }
                }
                // The stored car is gone: forget it and take the first car, as when none is stored
                user.setDefault_car_id(0);
                Utils.getHelper(ctx).getUserDao().update(user);
                return getDefaultCar(ctx);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }else{
            try {
                Dao<TableCar, Long> carDao = Utils.getHelper(ctx).getCarDao();
                List<TableCar> carsList = carDao.queryForAll();
                if (carsList.size() > 0) {
                    user.setDefault_car_id(carsList.get(0).getId());
                    Dao<TableUser, Long> userDao = Utils.getHelper(ctx).getUserDao();
                    userDao.update(user);
                    car = carsList.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return car;
    }//end getDefaultCar
}//end class
