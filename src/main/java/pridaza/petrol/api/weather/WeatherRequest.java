/*
 * Builds the GET request for the weather service's station search and hands parsing of the reply
 * to WeatherResponse. The reply is read with a Gson that has two extra deserializers. One reads
 * JSON numbers as Date values and the other reads integers as Station.Type values. Each request
 * sends the API key in a header, and the server base comes from a system property with a built-in
 * default.
 */
package pridaza.petrol.api.weather;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import pridaza.petrol.api.Request;
import pridaza.petrol.api.weather.model.Station;

import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;

public class WeatherRequest extends Request<WeatherResponse> {
    private static final String API_VERSION = "2.1";
    /**
     * The "weather.api.url" property, when set, replaces the default pattern; its %s receives
     * API_VERSION. With the default, the base is ".../data/2.1". A pattern with no %s is used
     * unchanged, without the version.
     */
    private static final String API_SERVER = String.format(System.getProperty("weather.api.url", "http://api.openweathermap.org/data/%s"), API_VERSION);
    private static final String API_KEY = "YOUR_OPENWEATHERMAP_API_KEY";
    public static final String URL_FIND_STATIONS = "/find/station";
    /**
     * The JSON number goes straight to new Date(long), so it is taken as milliseconds since the
     * epoch.
     */
    JsonDeserializer<Date> dateDeserializer = new JsonDeserializer<Date>() {
        @Override
        public Date deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return new Date(json.getAsLong());
        }
    };

    /**
     * Reads the field as an int and lets Station.Type.findByAttr pick the matching constant.
     */
    JsonDeserializer<Station.Type> typeDeserializer = new JsonDeserializer<Station.Type>() {
        @Override
        public Station.Type deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return Station.Type.findByAttr(json.getAsInt());
        }
    };

    public WeatherRequest(String tag, List<NameValuePair> params, OnApiResult<WeatherResponse> listener, OnApiError errorListener) {
        // The final URL is the server base plus "/find/station", e.g. ".../data/2.1/find/station",
        // and the reply is parsed into WeatherResponse.
        super(tag, Method.GET, API_SERVER + URL_FIND_STATIONS, params, WeatherResponse.class, listener, errorListener);
    }

    @Override
    public Gson getGson() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Station.Type.class, typeDeserializer)
                .registerTypeAdapter(Date.class, dateDeserializer)
                .create();
        return gson;
    }

    @Override
    public Header[] getHeader() {
        Header[] header = new Header[1];
        header[0] = new BasicHeader("x-api-key", API_KEY);
        return header;
    }
}
