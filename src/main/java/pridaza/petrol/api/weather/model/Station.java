package pridaza.petrol.api.weather.model;

/**
 * A weather station of the find/station answer: {"type":1,"main":{"temp":-3.5}}, temperature in
 * degrees Celsius.
 */
public class Station {

    private Type type;
    private Main main;

    public Main getMain() {
        return main;
    }

    public static class Main {

        private float temp;

        public float getTemp() {
            return temp;
        }
    }

    /**
     * Kind of station, sent as a number.
     */
    public enum Type {
        AIRPORT(1), SWOP(2), SYNOP(3), DIY(5);

        private final int attr;

        Type(int attr) {
            this.attr = attr;
        }

        /**
         * Returns the type sent as attr, or null for a number no type has.
         */
        public static Type findByAttr(int attr) {
            for (Type type : values()) {
                if (type.attr == attr) {
                    return type;
                }
            }
            return null;
        }
    }
}
