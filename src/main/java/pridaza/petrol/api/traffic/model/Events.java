package pridaza.petrol.api.traffic.model;

import java.util.List;

/**
 * The "dogodki" object of the traffic feed: {"dogodek":[event, ...]}.
 */
public class Events {

    private List<Event> dogodek;

    public List<Event> getDogodek() {
        return dogodek;
    }
}
