/*
 * Holds the suggested place names for the typed text, in the response's order.
 */
package pridaza.petrol.prevozi.api;

import java.util.List;

/**
 * Answer of the geonames lookup: {"suggestions":["Ljubljana","Ljutomer"]}.
 */
public class Suggestions extends PrevoziObject {

    private List<String> suggestions;

    public List<String> getSuggestions() {
        return suggestions;
    }
}
