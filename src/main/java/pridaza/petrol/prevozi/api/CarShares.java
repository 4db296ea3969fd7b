/*
 * Holds one search result: the search type string and its list of car shares. It also offers a
 * shared Gson that parses timestamps with a time-zone suffix.
 */
package pridaza.petrol.prevozi.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class CarShares extends PrevoziObject {

    public static final String SEARCH_TYPE_SEEKERS  = "seekers";
    public static final String SEARCH_TYPE_SHARES   = "shares";

    /**
     * The z in this SimpleDateFormat pattern reads a general time-zone name after the seconds.
     */
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssz").create();

    private String search_type;

    /**
     * Starts as an empty list with an initial capacity of 15.
     */
    private List<CarShare> carshare_list = new ArrayList<CarShare>(15);

    public String getSearch_type() {
        return search_type;
    }

    public void setSearch_type(String search_type) {
        this.search_type = search_type;
    }

    public List<CarShare> getCarshare_list() {
        return carshare_list;
    }

    public void setCarshare_list(List<CarShare> carshare_list) {
        this.carshare_list = carshare_list;
    }
}
