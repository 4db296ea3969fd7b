/*
 * Fetches traffic data with a GET to API_SERVER and maps the reply to Promet through a Gson that
 * reads every Date from a number. Both constructors pass the same URL and result class to the base
 * Request; the second one also passes a cache lifetime.
 */
package pridaza.petrol.api.traffic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import pridaza.petrol.api.Request;
import pridaza.petrol.api.traffic.model.Promet;

import java.lang.reflect.Type;
import java.util.Date;

public class TrafficRequest extends Request<Promet> {

    /**
     * When the system property traffic.api.url is set, it replaces the default URL. It is read
     * once, when the class loads.
     */
    public static final String API_SERVER = System.getProperty("traffic.api.url", "http://opendata.si/promet/events/a");

    JsonDeserializer<Date> dateDeserializer = new JsonDeserializer<Date>() {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Reads the value as a double and truncates it to whole milliseconds since the epoch,
            // so 1.5E12 becomes new Date(1500000000000L).
            return json == null ? null : new Date((long) json.getAsDouble());
        }
    };

    public TrafficRequest(String tag, OnApiResult<Promet> listener, OnApiError errorListener) {
        super(tag, Method.GET, API_SERVER, null, Promet.class, listener, errorListener);
    }

    public TrafficRequest(String tag, final long maxCacheDuration, OnApiResult<Promet> listener, OnApiError errorListener) {
        super(tag, Method.GET, API_SERVER, null, Promet.class, maxCacheDuration, listener, errorListener);
    }

    @Override
    public Gson getGson() {
        return new GsonBuilder().registerTypeAdapter(Date.class, dateDeserializer).create();
    }
}
