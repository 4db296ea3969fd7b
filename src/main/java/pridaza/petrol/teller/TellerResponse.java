package pridaza.petrol.teller;

import pridaza.petrol.api.Error;
import pridaza.petrol.api.Response;

/**
 * Answer of /petrol/teller: {"result": true} when the feedback was accepted, {"result": false}
 * when not. A failed call answers {"error": "text"} instead.
 */
public class TellerResponse extends Response {

    private boolean result;
    private String error;

    public boolean isResult() {
        return result;
    }

    @Override
    public boolean hasError() {
        return error != null;
    }

    @Override
    public Error getError() {
        return hasError() ? new Error(0, error) : null;
    }
}
