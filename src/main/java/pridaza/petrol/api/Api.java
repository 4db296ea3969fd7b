/*
 * Builds the app's HTTP calls to the fuel company backend, weather, traffic and directions
 * services, starts each one at once, and keeps the running tasks grouped by caller tag so they can
 * be cancelled together. Each public method packs its arguments into form name/value pairs, picks
 * the endpoint path and a Gson target type, wraps them in a Request subclass, and hands it to
 * addRequest. addRequest starts a RequestTask on the shared AsyncTask thread pool and files it
 * under the request's tag in mQueue. cancel(tag) is the only way entries leave that map, so a
 * tag's list grows with every call until it is cancelled. Results and errors go to the OnApiResult
 * and OnApiError callbacks given with each call, not to this class.
 */
package pridaza.petrol.api;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;

import pridaza.petrol.api.directions.DirectionsRequest;
import pridaza.petrol.api.directions.DirectionsResponse;
import pridaza.petrol.api.directions.model.LatLng;
import pridaza.petrol.api.petrol.PetrolRequest;
import pridaza.petrol.api.petrol.PetrolRequestUserDump;
import pridaza.petrol.api.petrol.ResponseMulti;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.api.petrol.actions.Action;
import pridaza.petrol.api.petrol.consumption.CarbrandWithModels;
import pridaza.petrol.api.petrol.consumption.FuelCompany;
import pridaza.petrol.api.petrol.consumption.OthersConsumptionResult;
import pridaza.petrol.api.petrol.consumption.PorabaResultWithId;
import pridaza.petrol.api.petrol.consumption.RatesResult;
import pridaza.petrol.api.petrol.consumption.RegisterResult;
import pridaza.petrol.api.petrol.consumption.UserDump;
import pridaza.petrol.api.petrol.gas_station.Filter;
import pridaza.petrol.api.petrol.gas_station.GasStation;
import pridaza.petrol.api.petrol.gas_station.Timetable;
import pridaza.petrol.api.traffic.TrafficRequest;
import pridaza.petrol.api.traffic.model.Promet;
import pridaza.petrol.api.weather.WeatherRequest;
import pridaza.petrol.api.weather.WeatherResponse;
import pridaza.petrol.gas_prices.model.Country;
import pridaza.petrol.push.model.GasPrices;
import pridaza.petrol.push.model.Image;
import pridaza.petrol.push.model.Message;
import pridaza.petrol.push.model.PushMsg;
import pridaza.petrol.stock.model.Value;
import pridaza.petrol.teller.TellerResponse;
import pridaza.petrol.traffic.event.model.TiresLink;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Per-instance front end to the backend; each Api keeps its own tag map, so cancel only reaches
 * tasks started through the same instance.
 */
public class Api {

    /**
     * Tag to every task started under that tag since the last cancel(tag); finished tasks stay
     * listed. It is a plain HashMap, so calls that change it are expected on one thread, the one
     * that creates requests.
     */
    private Map<String, List<RequestTask>> mQueue;

    /**
     * Handed to every RequestTask as it is created; this class does nothing else with it.
     */
    private Context mContext;

    public Api(Context mContext) {
        this.mContext = mContext;
        mQueue = new HashMap<>();
    }

    // gas stations
    public RequestTask gasStationsCalculated(String tag, Request.OnApiResult<ResponseMulti<GasStation>> onResult, Request.OnApiError onError) {
        // Gson needs the anonymous TypeToken subclass to keep the generic argument GasStation,
        // which erasure would otherwise drop, so the response parses into GasStation objects
        // rather than raw maps.
        final Type type = new TypeToken<ResponseMulti<GasStation>>() { }.getType();
        // Posts with no form parameters and uses the constructor without the long argument that
        // other calls pass.
        final PetrolRequest<ResponseMulti<GasStation>> gasStationsRequest = new PetrolRequest<>(tag, Request.Method.POST, "/gas-station/calculated", null, type, onResult, onError);
        return addRequest(gasStationsRequest);
    }

    public RequestTask gasStationsTimetable(String tag, final Request.OnApiResult<ResponseSingle<Map<Long, Timetable>>> onResult, Request.OnApiError onError) {
        // The response is a single object whose payload maps a Long key to a Timetable, for
        // example a key of 42 with that entry's opening times.
        final Type type = new TypeToken<ResponseSingle<Map<Long, Timetable>>>() { }.getType();
        // Passes -1L in the long slot that the cache comments elsewhere in this class use for a
        // lifetime in milliseconds.
        final PetrolRequest<ResponseSingle<Map<Long, Timetable>>> timetableRequest = new PetrolRequest<>(tag, Request.Method.POST, "/gas-station/timetable", null, type, -1L, onResult, onError);
        return addRequest(timetableRequest);
    }

    public RequestTask gasStationProperties(String tag, String lang, Request.OnApiResult<ResponseSingle<ArrayList<Filter>>> onResult, Request.OnApiError onError) {
        // The only parameter is the language code, so the server can return the filter list in
        // that language.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("lang", lang));

        // The token is built for List<Filter> while the callback is typed for ArrayList<Filter>;
        // Gson builds the list from this token.
        final Type type = new TypeToken<ResponseSingle<List<Filter>>>() { }.getType();
        final PetrolRequest<ResponseSingle<ArrayList<Filter>>> filtersRequest = new PetrolRequest<>(tag, Request.Method.POST, "/gas-station/properties", params, type, onResult, onError);
        return addRequest(filtersRequest);
    }

    // ---------------------------------------- Stocks, Actions, Gas Prices etc... ----------------------------------------
    public RequestTask teller(String tag, String feedback, String email, String name, boolean allow,
                              boolean optin, String sendFrom, Request.OnApiResult<TellerResponse> onResult, Request.OnApiError onError) {
        // Fixed value sent as the password field of the feedback form; callers cannot override it.
        final String password = "YOUR_TELLER_PASSWORD";

        // Booleans go to the server as "1" or "0", so allow=true and optin=false post allow=1 and
        // newsletter=0.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("message", feedback));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("allow", allow ? "1" : "0"));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("newsletter", optin ? "1" : "0"));
        // A null sender becomes "0" so the form always carries the field; it is posted under the
        // key sentFrom, not sendFrom.
        if (sendFrom == null) sendFrom = "0";
        params.add(new BasicNameValuePair("sentFrom", sendFrom));

        // Unlike the other calls, this one parses into a plain Class rather than a TypeToken,
        // because TellerResponse has no generic argument.
        final PetrolRequest<TellerResponse> request = new PetrolRequest<>(tag, Request.Method.POST, "/petrol/teller", params, TellerResponse.class, -1L, onResult, onError);
        return addRequest(request);
    }

    public RequestTask offers(String tag, String country, Request.OnApiResult<ResponseMulti<Action>> onResult, Request.OnApiError onError) {
        // The country argument is posted under the key market, as in gasPrices.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("market", country));

        final Type type = new TypeToken<ResponseMulti<Action>>() {}.getType();
        final PetrolRequest<ResponseMulti<Action>> request = new PetrolRequest<>(tag, Request.Method.POST, "/petrol/sales-actions", params, type, onResult, onError);
        return addRequest(request);
    }

    /**
     * Posts to the same stock-prices path as shares, with the same response type.
     */
    public RequestTask stock(String tag, Request.OnApiResult<ResponseMulti<Value>> onResult, Request.OnApiError onError) {
        final Type type = new TypeToken<ResponseMulti<Value>>() {}.getType();
        final PetrolRequest<ResponseMulti<Value>> request = new PetrolRequest<>(tag, Request.Method.POST, "/petrol/stock-prices", null, type, onResult, onError);
        return addRequest(request);
    }

    public RequestTask gasPrices(String tag, String country, Request.OnApiResult<ResponseSingle<Country>> onResult, Request.OnApiError onError) {
        // The country is posted as market, and the reply is a single Country object holding the
        // price history.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("market", country));

        final Type type = new TypeToken<ResponseSingle<Country>>() {}.getType();
        final PetrolRequest<ResponseSingle<Country>> request = new PetrolRequest<>(tag, Request.Method.POST, "/petrol/gas-prices-history", params, type, onResult, onError);
        return addRequest(request);
    }

    public RequestTask shares(String tag, Request.OnApiResult<ResponseMulti<Value>> onResult, Request.OnApiError onError) {
        final Type type = new TypeToken<ResponseMulti<Value>>() {}.getType();
        // Declared without type arguments, so the compiler does not check that the callback
        // matches the parsed type.
        final PetrolRequest request = new PetrolRequest<>(tag, Request.Method.POST, "/petrol/stock-prices", null, type, onResult, onError);
        return addRequest(request);
    }

    /**
     * No parameters; the reply carries a single TiresLink object.
     */
    public RequestTask tires(String tag, Request.OnApiResult<ResponseSingle<TiresLink>> onResult, Request.OnApiError onError) {
        final Type type = new TypeToken<ResponseSingle<TiresLink>>() {}.getType();
        final PetrolRequest<ResponseSingle<TiresLink>> request = new PetrolRequest<>(tag, Request.Method.POST, "/petrol/get-tires-url", null, type, onResult, onError);
        return addRequest(request);
    }

    // ---------------------------------------- Push messages ----------------------------------------
    public RequestTask pushGasPrices(String tag, long message_id, Request.OnApiResult<ResponseSingle<PushMsg<GasPrices>>> onResult, Request.OnApiError onError) {
        // The message id goes to the server in decimal, for example 1234 posts message_id=1234.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("message_id", Long.toString(message_id)));

        // pushGasPrices, pushImage and pushText hit the same path with the same parameter and
        // differ only in the payload class given to Gson, so the caller must pick the method that
        // matches the message kind.
        final Type type = new TypeToken<ResponseSingle<PushMsg<GasPrices>>>() { }.getType();
        final PetrolRequest<ResponseSingle<PushMsg<GasPrices>>> request = new PetrolRequest<>(tag, Request.Method.POST, "/message/get-push-message", params, type, onResult, onError);
        return addRequest(request);
    }

    /**
     * Same request as pushGasPrices, parsed with Image as the payload type.
     */
    public RequestTask pushImage(String tag, long message_id, Request.OnApiResult<ResponseSingle<PushMsg<Image>>> onResult, Request.OnApiError onError) {
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("message_id", Long.toString(message_id)));

        final Type type = new TypeToken<ResponseSingle<PushMsg<Image>>>() { }.getType();
        final PetrolRequest<ResponseSingle<PushMsg<Image>>> request = new PetrolRequest<>(tag, Request.Method.POST, "/message/get-push-message", params, type, onResult, onError);
        return addRequest(request);
    }

    /**
     * Same request as pushGasPrices, parsed with Message as the payload type.
     */
    public RequestTask pushText(String tag, long message_id, Request.OnApiResult<ResponseSingle<PushMsg<Message>>> onResult, Request.OnApiError onError) {
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("message_id", Long.toString(message_id)));

        final Type type = new TypeToken<ResponseSingle<PushMsg<Message>>>() { }.getType();
        final PetrolRequest<ResponseSingle<PushMsg<Message>>> request = new PetrolRequest<>(tag, Request.Method.POST, "/message/get-push-message", params, type, onResult, onError);
        return addRequest(request);
    }

    // ---------------------------------------- Poraba ----------------------------------------
    public RequestTask porabaCars(String tag, Request.OnApiResult<ResponseMulti<CarbrandWithModels>> onResult, Request.OnApiError onError) {
        // The long argument is a lifetime in milliseconds: 1209600000 is 14 × 24 × 60 × 60 × 1000.
        final Type type = new TypeToken<ResponseMulti<CarbrandWithModels>>() {}.getType();
        // cached for two weeks
        final PetrolRequest<ResponseMulti<CarbrandWithModels>> request = new PetrolRequest<>(tag, Request.Method.POST, "/poraba/cars", null, type, 1209600000L, onResult, onError);
        return addRequest(request);
    }

    public RequestTask rates(String tag, Request.OnApiResult<ResponseSingle<RatesResult>> onResult, Request.OnApiError onError) {
        // 86400000 is 24 × 60 × 60 × 1000 milliseconds, the lifetime the comment below names.
        final Type type = new TypeToken<ResponseSingle<RatesResult>>() {}.getType();
        // cached for one day
        final PetrolRequest<ResponseSingle<RatesResult>> request = new PetrolRequest<>(tag, Request.Method.POST, "/utils/rates", null, type, 86400000L, onResult, onError);
        return addRequest(request);
    }

    public RequestTask porabaFuelCompanies(String tag, Request.OnApiResult<ResponseMulti<FuelCompany>> onResult, Request.OnApiError onError) {
        // Same one-day lifetime as rates; the list of fuel companies comes from the poraba
        // gas-stations path.
        final Type type = new TypeToken<ResponseMulti<FuelCompany>>() {}.getType();
        // cached for one day
        final PetrolRequest<ResponseMulti<FuelCompany>> request = new PetrolRequest<>(tag, Request.Method.POST, "/poraba/gas-stations", null, type, 86400000L, onResult, onError);
        return addRequest(request);
    }

    public RequestTask porabaLoginUser(String tag, String username, String password, Request.OnApiResult<ResponseSingle<Boolean>> onResult, Request.OnApiError onError) {
        // Credentials go as plain form fields; the boolean reply tells whether the server accepted
        // them.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));

        final Type type = new TypeToken<ResponseSingle<Boolean>>() {}.getType();
        // Passes 0L in the lifetime slot, as every call that sends account credentials does.
        final Request<ResponseSingle<Boolean>> request = new PetrolRequest<>(tag, Request.Method.POST, "/poraba/check-credentials", params, type, 0L, onResult, onError);
        return addRequest(request);
    }

    public RequestTask porabaRegisterUser(String tag, String username, String password, String email, Request.OnApiResult<ResponseSingle<RegisterResult>> onResult, Request.OnApiError onError) {
        // Posts username, password and email; the outcome comes back as a RegisterResult.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("email", email));

        final Type type = new TypeToken<ResponseSingle<RegisterResult>>() {}.getType();
        final Request<ResponseSingle<RegisterResult>> request = new PetrolRequest<>(tag, Request.Method.POST, "/poraba/register", params, type, 0L, onResult, onError);
        return addRequest(request);
    }

    /**
     * Uses PetrolRequestUserDump instead of PetrolRequest, with a 30000L lifetime, which is 30
     * seconds in the millisecond unit used above.
     */
    public RequestTask porabaDumpUser(String tag, String username, String password, Request.OnApiResult<ResponseSingle<UserDump>> onResult, Request.OnApiError onError) {
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));

        final Type type = new TypeToken<ResponseSingle<UserDump>>() {}.getType();
        final Request<ResponseSingle<UserDump>> request = new PetrolRequestUserDump<>(tag, Request.Method.POST, "/poraba/dump-user", params, type, 30000L, onResult, onError);
        return addRequest(request);
    }

    public RequestTask porabaSendCar(String tag, String username, String password, long brand_id,
                                     long type_id, String model, long fuel, long year, long ccm, long power,
                                     long ispublic, long show_location, long id, boolean isupdate, Request.OnApiResult<ResponseSingle<PorabaResultWithId>> onResult, Request.OnApiError onError) {

        // Numeric fields are turned into text by string concatenation, so year=2010 posts "2010";
        // ispublic is posted under the key public.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("brand_id", "" + brand_id));
        params.add(new BasicNameValuePair("type_id", "" + type_id));
        params.add(new BasicNameValuePair("model", model));
        params.add(new BasicNameValuePair("fuel", "" + fuel));
        params.add(new BasicNameValuePair("year", "" + year));
        params.add(new BasicNameValuePair("ccm", "" + ccm));
        params.add(new BasicNameValuePair("power", "" + power));
        params.add(new BasicNameValuePair("public", "" + ispublic));
        params.add(new BasicNameValuePair("show_location", "" + show_location));
        // The id field is added only for an update, so a new car is posted with no id at all;
        // passing isupdate=false with a real id drops that id.
        if (isupdate)
            params.add(new BasicNameValuePair("id", "" + id));

        // The reply type carries the id of the stored record, which the caller needs for later
        // updates.
        final Type type =  new TypeToken<ResponseSingle<PorabaResultWithId>>() {}.getType();
        final Request<ResponseSingle<PorabaResultWithId>> request = new PetrolRequest<>(tag, Request.Method.POST, "/poraba/add-new-car", params, type, 0L, onResult, onError);
        return addRequest(request);
    }

    public RequestTask porabaSendGasEntry(String tag, String username, String password, long car_id,
                                          String date, long fuelType, float liters, float price, long km,
                                          long kmdiff, long tanktype, long fuel_company_id, long fuel_company_location_id,
                                          String description, long id, boolean isupdate, Request.OnApiResult<ResponseSingle<PorabaResultWithId>> onResult, Request.OnApiError onError) {

        // Float fields are turned into text by Java's float formatting, so liters=42.5f posts
        // "42.5".
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("car_id", "" + car_id));
        params.add(new BasicNameValuePair("date", date));
        params.add(new BasicNameValuePair("fuelType", "" + fuelType));
        params.add(new BasicNameValuePair("liters", "" + liters));
        params.add(new BasicNameValuePair("price", "" + price));
        // Odometer fields are left out when not positive: km=0 or km=-1 sends no km key, while
        // km=15300 sends km=15300. kmdiff follows the same rule.
        if (km > 0)
            params.add(new BasicNameValuePair("km", "" + km));
        if (kmdiff > 0)
            params.add(new BasicNameValuePair("kmdiff", "" + kmdiff));
        // The tank type is posted under the key type, not tanktype.
        params.add(new BasicNameValuePair("type", "" + tanktype));
        params.add(new BasicNameValuePair("fuel_company_id", "" + fuel_company_id));
        params.add(new BasicNameValuePair("fuel_company_location_id", "" + fuel_company_location_id));
        params.add(new BasicNameValuePair("description", description));
        // As with porabaSendCar, id is sent only when isupdate is true.
        if (isupdate)
            params.add(new BasicNameValuePair("id", "" + id));

        final Type type =  new TypeToken<ResponseSingle<PorabaResultWithId>>() {}.getType();
        final Request<ResponseSingle<PorabaResultWithId>> request = new PetrolRequest<>(tag, Request.Method.POST, "/poraba/insert-gas", params, type, 0L, onResult, onError);
        return addRequest(request);
    }

    public RequestTask porabaDeleteGasEntry(String tag, String username, String password, long id,
                                                              Request.OnApiResult<ResponseSingle<Integer>> onResult, Request.OnApiError onError) {
        // Deletes one fuel entry by id; the Integer reply is parsed but not checked here.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("id", "" + id));

        final Type type = new TypeToken<ResponseSingle<Integer>>() { }.getType();
        final Request<ResponseSingle<Integer>> request = new PetrolRequest<>(tag, Request.Method.POST, "/poraba/delete-fuel-entry", params, type, 0L, onResult, onError);
        return addRequest(request);
    }

    public RequestTask porabaDeleteOtherEntry(String tag, String username, String password, long id,
                                             Request.OnApiResult<ResponseSingle<Integer>> onResult, Request.OnApiError onError) {
        // Same shape as porabaDeleteGasEntry, sent to the path for non-fuel entries.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("id", "" + id));

        final Type type = new TypeToken<ResponseSingle<Integer>>() { }.getType();
        final Request<ResponseSingle<Integer>> request = new PetrolRequest<>(tag, Request.Method.POST, "/poraba/delete-other-entry", params, type, 0L, onResult, onError);
        return addRequest(request);
    }

    public RequestTask porabaSendCategory(String tag, String username, String password, long car_id,
                                          String name, Request.OnApiResult<ResponseSingle<PorabaResultWithId>> onResult, Request.OnApiError onError) {
        // New categories are always posted with public=0; there is no argument to change that.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("car_id", "" + car_id));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("public", "0"));

        final Type type =  new TypeToken<ResponseSingle<PorabaResultWithId>>() {}.getType();
        final Request<ResponseSingle<PorabaResultWithId>> request = new PetrolRequest<>(tag, Request.Method.POST, "/poraba/add-new-other-category", params, type, 0L, onResult, onError);
        return addRequest(request);
    }

    public RequestTask porabaSendExpense(String tag, String username, String password, long category_id,
                                       String date, float price, long km, String description, long id, boolean isupdate,
                                         Request.OnApiResult<ResponseSingle<PorabaResultWithId>> onResult, Request.OnApiError onError) {

        // Unlike porabaSendGasEntry, km is always sent here, even when it is zero or negative.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("category_id", "" + category_id));
        params.add(new BasicNameValuePair("date", date));
        params.add(new BasicNameValuePair("price", "" + price));
        params.add(new BasicNameValuePair("km", "" + km));
        params.add(new BasicNameValuePair("description", description));
        // The id field is added only for an update, matching the other send methods.
        if (isupdate)
            params.add(new BasicNameValuePair("id", "" + id));

        final Type type =  new TypeToken<ResponseSingle<PorabaResultWithId>>() {}.getType();
        final Request<ResponseSingle<PorabaResultWithId>> request = new PetrolRequest<>(tag, Request.Method.POST, "/poraba/insert-other", params, type, 0L, onResult, onError);
        return addRequest(request);
    }

    public RequestTask porabaConsumptionStats(String tag, String brand, String type, String gas,
                                            String yearBegin, String yearEnd, String ccmBegin, String ccmEnd,
                                            String kwBegin, String kwEnd, Request.OnApiResult<ResponseSingle<OthersConsumptionResult>> onResult, Request.OnApiError onError) {

        // All filter bounds are passed through as strings exactly as given, so the caller formats
        // the ranges, for example yearFrom "2005" and yearTo "2010".
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("carBrand", brand));
        params.add(new BasicNameValuePair("carType", type));
        params.add(new BasicNameValuePair("gasType", gas));
        params.add(new BasicNameValuePair("yearFrom", yearBegin));
        params.add(new BasicNameValuePair("yearTo", yearEnd));
        params.add(new BasicNameValuePair("ccmFrom", ccmBegin));
        params.add(new BasicNameValuePair("ccmTo", ccmEnd));
        params.add(new BasicNameValuePair("kwFrom", kwBegin));
        params.add(new BasicNameValuePair("kwTo", kwEnd));

        // Named responseType because the String parameter type already takes the name type.
        final Type responseType =  new TypeToken<ResponseSingle<OthersConsumptionResult>>() {}.getType();
        // cached for one hour
        final Request<ResponseSingle<OthersConsumptionResult>> request = new PetrolRequest<>(tag, Request.Method.POST, "/poraba/consumption-calculated", params, responseType, 3600000L, onResult, onError);
        return addRequest(request);
    }

    // ---------------------------------------- Traffic ----------------------------------------
    public RequestTask promet(String tag, Request.OnApiResult<Promet> onResult, Request.OnApiError onError) {
        // Takes only the tag and callbacks; it sends no parameters.
        final TrafficRequest request = new TrafficRequest(tag, onResult, onError);
        return addRequest(request);
    }

    // ---------------------------------------- Weather ----------------------------------------
    public RequestTask weather(String tag, LatLng latLng, Request.OnApiResult<WeatherResponse> onResult, Request.OnApiError onError) {
        final List<NameValuePair> params = new ArrayList<>();
        // Coordinates are formatted with Double.toString, so a latitude of 46.05 posts "46.05"; a
        // null latLng throws before any request is built.
        params.add(new BasicNameValuePair("lat", Double.toString(latLng.getLat())));
        params.add(new BasicNameValuePair("lng", Double.toString(latLng.getLng())));
        // Always asks for a count of 1.
        params.add(new BasicNameValuePair("cnt", Integer.toString(1)));

        final WeatherRequest request = new WeatherRequest(tag, params, onResult, onError);
        return addRequest(request);
    }

    public RequestTask directions(String tag, String origin, String destination, String[] waypoints,
                                  final Request.OnApiResult<DirectionsResponse> onResult, Request.OnApiError onError) {
        // No parameter list is built here; origin, destination and waypoints go to
        // DirectionsRequest as they are.
        final DirectionsRequest request = new DirectionsRequest(tag, origin, destination, waypoints, onResult, onError);
        return addRequest(request);
    }

    // ---------------------------------------- Add task to queue ----------------------------------------
    private RequestTask addRequest(Request<?> request) {
        // Every public builder ends here, so each call creates and starts exactly one new task;
        // nothing checks whether the same request is already running.
        final RequestTask task = new RequestTask(mContext, request);
        // Runs on the shared thread pool rather than the default serial executor, so requests from
        // different callers can run in parallel.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The task is filed after it starts, so it is already running when it can be cancelled.
        addToQueue(request.getTag(), task);
        return task;
    }

    private void addToQueue(String tag, RequestTask task) {
        // Creates the tag's list on first use; a null tag is allowed as a HashMap key and groups
        // all untagged tasks together.
        List<RequestTask> requestList = mQueue.get(tag);
        if (requestList == null) {
            requestList = new ArrayList<>();
            mQueue.put(tag, requestList);
        }
        requestList.add(task);
    }

    /**
     * Stops every task filed under the tag and forgets the tag, so a second cancel with the same
     * tag does nothing.
     */
    public void cancel(String tag) {
        final List<RequestTask> tasks = mQueue.get(tag);

        // A list is created only when a task is added, so in practice it is never empty; the size
        // check only guards the loop.
        if (tasks != null && tasks.size() > 0) {
            for (RequestTask task : tasks) {
                // Passing true lets a task that is running be interrupted, not only one that is
                // still waiting; callbacks of a cancelled task are then left to RequestTask.
                task.cancel(true);
            }
            // Removing the whole entry means later requests under the same tag start a fresh list.
            mQueue.remove(tag);
        }
    }
}
