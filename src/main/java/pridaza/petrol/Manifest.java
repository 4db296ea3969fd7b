package pridaza.petrol;

/**
 * Custom permission names, each prefixed with the application id pridaza.petrol.
 */
public final class Manifest  {
   public static final class permission {
      public static final String C2D_MESSAGE="pridaza.petrol.permission.C2D_MESSAGE";
      public static final String MAPS_RECEIVE="pridaza.petrol.permission.MAPS_RECEIVE";
   }
}
