/*
 * Wraps the teller answer so callers get a plain boolean from the Boolean result.
 */
package pridaza.petrol.teller;

import pridaza.petrol.api.petrol.ResponseSingle;

/**
 * Answer of /petrol/teller: {"result": true} when the feedback was accepted, {"result": false}
 * when not. A failed call answers {"error": "text"} instead.
 */
public class TellerResponse extends ResponseSingle<Boolean> {

    public boolean isResult() {
        // A missing result, as in an error answer, gives false instead of a null unboxing.
        return Boolean.TRUE.equals(getResult());
    }
}
