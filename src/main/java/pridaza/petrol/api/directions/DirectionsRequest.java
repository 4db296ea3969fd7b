/*
 * Builds a GET request for driving directions between an origin and a destination, with optional
 * waypoints, and supplies the Gson that parses the JSON reply into DirectionsResponse. The server
 * URL comes from the system property "directions.api.url", with a built-in default. Query
 * parameters are set after the super call, through setParams. The Gson maps underscore JSON names
 * onto camelCase fields, and builds each Polyline with the custom deserializer, which decodes the
 * path as soon as it is constructed.
 */
package pridaza.petrol.api.directions;

import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import pridaza.petrol.api.Request;
import pridaza.petrol.api.directions.model.Polyline;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DirectionsRequest extends Request<DirectionsResponse> {

	/**
	 * Only the "points" member of the polyline object is read; any other members are ignored.
	 */
	JsonDeserializer<Polyline> polylineDeserializer = new JsonDeserializer<Polyline>() {

		@Override
		public Polyline deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {

			return new Polyline(json.getAsJsonObject().get("points").getAsString());
		}

	};

	/**
	 * The property is read once, when the class loads, so setting it later has no effect.
	 */
	private static final String API_SERVER = System.getProperty("directions.api.url", "http://maps.googleapis.com/maps/api/directions/json");

	public DirectionsRequest(String tag, String origin, String destination,
            String[] waypoints, OnApiResult<DirectionsResponse> listener,
            OnApiError errorListener) {
        super(tag, Method.GET, API_SERVER, null, DirectionsResponse.class, listener, errorListener);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("origin", origin));
        params.add(new BasicNameValuePair("destination", destination));
        params.add(new BasicNameValuePair("sensor", "false"));
        params.add(new BasicNameValuePair("mode", "driving"));
        // A null or empty array leaves the parameter out; for {"A","B"} it is sent as
        // "optimize:true|A|B".
        if (waypoints != null && waypoints.length > 0) {
            params.add(new BasicNameValuePair("waypoints", String.format(
                    "optimize:true|%s", TextUtils.join("|", waypoints))));
        }

        setParams(params);
    }
	
	/**
	 * Builds a new Gson on each call; the naming policy matches fields such as overviewPolyline
	 * and waypointOrder to "overview_polyline" and "waypoint_order".
	 */
	@Override
	public Gson getGson() {
		return new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.registerTypeAdapter(Polyline.class, polylineDeserializer).create();
	}

}
