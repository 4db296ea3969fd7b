/*
 * Holds the parsed search reply: a station count, the stations, a message and a status code. A
 * code of 300 or more is treated as an error and becomes an Error built from the code and message.
 * getWeatherEvents turns the first station's temperature into warning events, but only when the
 * code is exactly 200.
 */
package pridaza.petrol.api.weather;

import pridaza.petrol.api.Response;
import pridaza.petrol.api.weather.model.Station;

import java.util.ArrayList;
import java.util.List;

public class WeatherResponse extends Response {
    private int cnt;
    private Station[] list;
    private String message;
    private int cod;

    public WeatherResponse() {
    }

    public int getCnt() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }

    public Station[] getList() {
        return list;
    }

    public void setList(Station[] list) {
        this.list = list;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCod() {
        return cod;
    }

    public void setCod(int cod) {
        this.cod = cod;
    }

    @Override
    public pridaza.petrol.api.Error getError() {
        // Returns null whenever hasError is false, so callers must check for null or call hasError
        // first.
        return hasError() ? new pridaza.petrol.api.Error(cod, message) : null;
    }

    @Override
    public boolean hasError() {
        // If the reply has no code, cod stays 0, which is not an error.
        return cod >= 300;
    }

    /**
     * Only a code of exactly 200 with at least one station yields events; any other code returns
     * an empty list. Only the first station is read. For example, -15 gives ZERO_DEGREES then
     * MINUS_TEN_DEGREES, -25 gives ZERO_DEGREES then MINUS_TWENTY_DEGREES, 0 gives only
     * ZERO_DEGREES, and 0.5 gives none.
     */
    public List<WeatherListEvent> getWeatherEvents() {
        List<WeatherListEvent> events = new ArrayList<WeatherListEvent>();
        if(getCod() == 200 && getList() != null && getList().length > 0) {
            float temp = getList()[0].getMain().getTemp();
            if (temp <= 0) {
                WeatherListEvent e = new WeatherListEvent.Builder().getEvent(WeatherListEvent.Type.ZERO_DEGREES);
                events.add(e);
            }

            // The -20 check comes before the -10 check, so a very cold reading gets only the
            // stronger second warning.
            if (temp <= -20) {
                WeatherListEvent e = new WeatherListEvent.Builder().getEvent(WeatherListEvent.Type.MINUS_TWENTY_DEGREES);
                events.add(e);
            } else if (temp <= -10) {
                WeatherListEvent e = new WeatherListEvent.Builder().getEvent(WeatherListEvent.Type.MINUS_TEN_DEGREES);
                events.add(e);
            }
        }
        return events;
    }
}
