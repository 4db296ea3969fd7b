/*
 * Holds a parsed directions reply: the routes and a status that decides whether the reply counts
 * as an error. hasError is true for every status except OK, and also when status is null. getError
 * then builds an Error from the status's string resource id and its constant name. Gson matches
 * the reply's status text to a Status constant by name.
 */
package pridaza.petrol.api.directions;

import pridaza.petrol.R;
import pridaza.petrol.api.Response;
import pridaza.petrol.api.directions.model.Route;

public class DirectionsResponse extends Response {

    private Route[] routes;
    private Status status;
    
    public DirectionsResponse() {
    }
    
    public DirectionsResponse(Status status) {
    	this.status = status;
    }

    public Route[] getRoutes() {
        return routes;
    }

    public void setRoutes(Route[] routes) {
        this.routes = routes;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
    
    @Override
    public pridaza.petrol.api.Error getError() {
    	// It is meant to be read only after hasError() returns true. A missing or unknown status
    	// reads as UNKNOWN_ERROR.
    	Status s = status != null ? status : Status.UNKNOWN_ERROR;
    	// For example, ZERO_RESULTS gives an Error with R.string.directions_error_zero_results and
    	// "ZERO_RESULTS".
    	return new pridaza.petrol.api.Error(s.getTextResource(), s.name());
    }
    
    @Override
    public boolean hasError() {
    	// A null status differs from OK, so a reply without a usable status reports an error.
    	return status != Status.OK;
    }
    
    /**
     * Constant names must match the status strings exactly for Gson to map them; each constant
     * carries the string resource for its user-facing message.
     */
    public static enum Status {

        OK(R.string.directions_error_ok), 
        NOT_FOUND(R.string.directions_error_not_found), 
        ZERO_RESULTS(R.string.directions_error_zero_results), 
        MAX_WAYPOINTS_EXCEEDED(R.string.directions_error_max_waypoints_exceeded), 
        INVALID_REQUEST(R.string.directions_error_invalid_request), 
        OVER_QUERY_LIMIT(R.string.directions_error_over_query_limit), 
        REQUEST_DENIED(R.string.directions_error_request_denied), 
        UNKNOWN_ERROR(R.string.directions_error_unknown_error);
        
        private int textResource;

        private Status(int textResource) {
            this.textResource = textResource;
        }

        public int getTextResource() {
            return textResource;
        }
        
    };
    
}
