/*
 * Model of the search_dates response: a list of one-entry maps, each a DateTime key with its
 * label, read in the order given.
 */
package pridaza.petrol.prevozi.api;

import hirondelle.date4j.DateTime;

import java.util.HashMap;
import java.util.List;

/**
 * Answer of search_dates: {"choices":[{"2013-02-08":"label"},{"2013-02-09":"label"}]}. Each choice
 * holds one date with its label; the Gson that parses it needs a DateTime adapter for the keys.
 */
public class Dates extends PrevoziObject {

    private List<HashMap<DateTime, String>> choices;

    public List<HashMap<DateTime, String>> getChoices() {
        return choices;
    }
}
