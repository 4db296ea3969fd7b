/*
 * Turns a temperature warning level into an item for the events list. Each Type carries a fixed
 * negative id. The Builder creates an event from a Type, using that id and a fixed message text.
 * Equality is decided by id alone, and every weather event uses the same icon.
 */
package pridaza.petrol.api.weather;

import android.text.SpannableStringBuilder;

import pridaza.petrol.R;
import pridaza.petrol.traffic.event.EventsAdapter;

public class WeatherListEvent implements EventsAdapter.ListEvent {
    private long id;
    public enum Type {
        ZERO_DEGREES(-1),
        MINUS_TEN_DEGREES(-2),
        MINUS_TWENTY_DEGREES(-3);

        private long mId;

        /**
         * Rejects any non-negative id. A constant declared with an id of 0 or more makes the enum
         * fail to initialise, so all ids here must stay below zero.
         */
        Type(long id) {
            if(id >= 0) {
                throw new IllegalStateException("Weather event id must be less then 0");
            }
            this.mId = id;
        }

        /**
         * Scans the constants in declaration order. For example, -2 gives MINUS_TEN_DEGREES, while
         * any id with no matching constant, such as 0, gives null.
         */
        public static final Type getEvent(long id) {
            for (Type t : values()) {
                if (t.mId == id) {
                    return t;
                }
            }
            return null;
        }
    }
    private String message;
    private WeatherListEvent(long id, String message) {
        this.id = id;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object e) {
        boolean ret = false;
        if(e instanceof EventsAdapter.ListEvent) {
            EventsAdapter.ListEvent e2 = (EventsAdapter.ListEvent)e;
            ret = e2.getId() == getId();
        }
        return ret;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_traffic_poledica;
    }

    @Override
    public SpannableStringBuilder getNotification() {
        SpannableStringBuilder item = new SpannableStringBuilder();
        item.append(getMessage());
        return item;
    }

    @Override
    public long getId() {
        return id;
    }

    public static class Builder {
        /**
         * Each of the three types maps to its own message and keeps the type's id. A null type
         * throws NullPointerException at the switch.
         */
        public WeatherListEvent getEvent(Type type) {
            WeatherListEvent e = null;
            switch (type) {
                case ZERO_DEGREES:
                    e = new WeatherListEvent(type.mId, "Nevarnost poledice");
                    break;
                case MINUS_TEN_DEGREES:
                    e = new WeatherListEvent(type.mId, "Vlijte tekočino proti zmrzovanju stekla");
                    break;
                case MINUS_TWENTY_DEGREES:
                    e = new WeatherListEvent(type.mId, "Vlijte tekočino proti zmrzovanju goriva");
                    break;
            }
            return e;
        }
    }

}
