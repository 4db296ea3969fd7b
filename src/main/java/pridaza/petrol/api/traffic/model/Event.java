/*
 * Holds one traffic event as a plain record that can be filled by setters or by Gson, and feeds it
 * to the event list through the ListEvent methods: id, icon, trimmed message and a coloured
 * notification line. Events sort by priority and then by road priority, while equality and hashing
 * depend on id alone. Parcelable support writes every field in a fixed order and reads them back
 * in that same order, so an Event can travel between Android components.
 */
package pridaza.petrol.api.traffic.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import pridaza.petrol.R;
import pridaza.petrol.traffic.event.EventsAdapter;

import java.util.Date;

public class Event implements Comparable<Event> , Parcelable , EventsAdapter.ListEvent {
    private Date dovoljenjeDatKon;
    private double y_wgs;
    private String kategorija;
    private Date zbrisano;
    private boolean isMejniPrehod;
    private String opis;
    private String vir;
    private String operater_izbris;
    /**
     * The only value that equals and hashCode look at, and the id the list adapter sees.
     */
    private long id;
    private Date veljavnostDo;
    /**
     * First sort key in compareTo; a lower value sorts earlier.
     */
    private int prioriteta;
    private String operater_sprememba;
    /**
     * Second sort key, used only when prioriteta ties.
     */
    private int prioritetaCeste;
    private Date veljavnostOd;
    private String cesta;
    private Date vneseno;
    private Date updated;
    private double x_wgs;
    private String opisEn;
    private int stacionaza;
    private String operater_vnos;
    private String odsek;
    private String vzrokEn;
    private String icon;
    private Date spremenjeno;
    /**
     * Picks both the list icon and the map icon, and opens the notification text.
     */
    private String vzrok;
    private Date dovoljenjeDatZac;
    private double y;
    private double x;

    public Date getDovoljenjeDatKon() {
        return dovoljenjeDatKon;
    }

    public void setDovoljenjeDatKon(Date dovoljenjeDatKon) {
        this.dovoljenjeDatKon = dovoljenjeDatKon;
    }

    public double getY_wgs() {
        return y_wgs;
    }

    public void setY_wgs(double y_wgs) {
        this.y_wgs = y_wgs;
    }

    public String getKategorija() {
        return kategorija;
    }

    public void setKategorija(String kategorija) {
        this.kategorija = kategorija;
    }

    public Date getZbrisano() {
        return zbrisano;
    }

    public void setZbrisano(Date zbrisano) {
        this.zbrisano = zbrisano;
    }

    public boolean isMejniPrehod() {
        return isMejniPrehod;
    }

    public void setMejniPrehod(boolean isMejniPrehod) {
        this.isMejniPrehod = isMejniPrehod;
    }

    public String getOpis() {
        return opis;
    }

    public void setOpis(String opis) {
        this.opis = opis;
    }

    public String getVir() {
        return vir;
    }

    public void setVir(String vir) {
        this.vir = vir;
    }

    public String getOperater_izbris() {
        return operater_izbris;
    }

    public void setOperater_izbris(String operater_izbris) {
        this.operater_izbris = operater_izbris;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getVeljavnostDo() {
        return veljavnostDo;
    }

    public void setVeljavnostDo(Date veljavnostDo) {
        this.veljavnostDo = veljavnostDo;
    }

    public int getPrioriteta() {
        return prioriteta;
    }

    public void setPrioriteta(int prioriteta) {
        this.prioriteta = prioriteta;
    }

    public String getOperater_sprememba() {
        return operater_sprememba;
    }

    public void setOperater_sprememba(String operater_sprememba) {
        this.operater_sprememba = operater_sprememba;
    }

    public int getPrioritetaCeste() {
        return prioritetaCeste;
    }

    public void setPrioritetaCeste(int prioritetaCeste) {
        this.prioritetaCeste = prioritetaCeste;
    }

    public Date getVeljavnostOd() {
        return veljavnostOd;
    }

    public void setVeljavnostOd(Date veljavnostOd) {
        this.veljavnostOd = veljavnostOd;
    }

    public String getCesta() {
        return cesta;
    }

    public void setCesta(String cesta) {
        this.cesta = cesta;
    }

    public Date getVneseno() {
        return vneseno;
    }

    public void setVneseno(Date vneseno) {
        this.vneseno = vneseno;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getOpisEn() {
        return opisEn;
    }

    public void setOpisEn(String opisEn) {
        this.opisEn = opisEn;
    }

    public int getStacionaza() {
        return stacionaza;
    }

    public void setStacionaza(int stacionaza) {
        this.stacionaza = stacionaza;
    }

    public String getOperater_vnos() {
        return operater_vnos;
    }

    public void setOperater_vnos(String operater_vnos) {
        this.operater_vnos = operater_vnos;
    }

    public String getOdsek() {
        return odsek;
    }

    public void setOdsek(String odsek) {
        this.odsek = odsek;
    }

    public String getVzrokEn() {
        return vzrokEn;
    }

    public void setVzrokEn(String vzrokEn) {
        this.vzrokEn = vzrokEn;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public int getIconResource() {
        // Matches the exact Slovenian cause text, case-sensitive, to a list drawable. Any text not
        // listed falls to the ic_traffic_izredni_dogodek default; for example "Sneg" gives
        // ic_traffic_sneg and "Megla" gives the default.
        return vzrok.equals("Delo na cesti") ? R.drawable.ic_traffic_delo_na_cesti
                : vzrok.equals("Zastoj") ? R.drawable.ic_traffic_zastoj
                : vzrok.equals("Zaprta cesta") ? R.drawable.ic_traffic_zaprta_cesta
                : vzrok.equals("Prepoved za tovornjake") ? R.drawable.ic_traffic_prepoved_za_tovornjake
                : vzrok.equals("Veter") ? R.drawable.ic_traffic_veter
                : vzrok.equals("Sneg") ? R.drawable.ic_traffic_sneg
                : vzrok.equals("Poledica") ? R.drawable.ic_traffic_poledica
                : vzrok.equals("Nesreča") ? R.drawable.ic_traffic_nesreca
                : R.drawable.ic_traffic_izredni_dogodek;

    }

    public int getMapIcon() {
        // Uses the same cause strings as getIconResource, in the same order, but returns map
        // bubble drawables. A new cause needs an entry in both chains, or the map falls back to
        // map_bubble_izredni_dogodek.
        return vzrok.equals("Delo na cesti") ? R.drawable.map_bubble_delo_na_cesti
                : vzrok.equals("Zastoj") ? R.drawable.map_bubble_zastoj
                : vzrok.equals("Zaprta cesta") ? R.drawable.map_bubble_zaprta_cesta
                : vzrok.equals("Prepoved za tovornjake") ? R.drawable.map_bubble_prepovedano_za_tovornjake
                : vzrok.equals("Veter") ? R.drawable.map_bubble_veter
                : vzrok.equals("Sneg") ? R.drawable.map_bubble_sneg
                : vzrok.equals("Poledica") ? R.drawable.map_bubble_poledica
                : vzrok.equals("Nesreča") ? R.drawable.map_bubble_nesreca
                : R.drawable.map_bubble_izredni_dogodek;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Date getSpremenjeno() {
        return spremenjeno;
    }

    public void setSpremenjeno(Date spremenjeno) {
        this.spremenjeno = spremenjeno;
    }

    public String getVzrok() {
        return vzrok;
    }

    public void setVzrok(String vzrok) {
        this.vzrok = vzrok;
    }

    public Date getDovoljenjeDatZac() {
        return dovoljenjeDatZac;
    }

    public void setDovoljenjeDatZac(Date dovoljenjeDatZac) {
        this.dovoljenjeDatZac = dovoljenjeDatZac;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getX_wgs() {
        return x_wgs;
    }

    public void setX_wgs(double x_wgs) {
        this.x_wgs = x_wgs;
    }

    @Override
    public int compareTo(Event another) {
        // Orders ascending by prioriteta, then by prioritetaCeste. For example, prioriteta 2
        // against 5 gives -3, so this event sorts first. The id is not used, so a result of 0 does
        // not mean equals returns true.
        int r = prioriteta - another.prioriteta;
        if (r == 0)
            r = prioritetaCeste - another.prioritetaCeste;
        return r;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null date is written as 0, because a long has no null. The reading constructor builds
        // a Date from whatever long it finds, without a null check.
        if (dovoljenjeDatKon != null){
            dest.writeLong(dovoljenjeDatKon.getTime());
        }else{
            dest.writeLong(0);
        }
        // Every write from here on must match the reads in Event(Parcel) in both order and type.
        // Adding, removing or reordering one field without the other shifts every value after it.
        dest.writeDouble(y_wgs);
        dest.writeString(kategorija);
        if (zbrisano != null){
            dest.writeLong(zbrisano.getTime());
        }else{
            dest.writeLong(0);
        }
        // The boolean goes out as an int, 1 or 0, and is read back by comparing to 1.
        dest.writeInt(this.isMejniPrehod ? 1 : 0);
        dest.writeString(opis);
        dest.writeString(vir);
        dest.writeString(operater_izbris);
        dest.writeLong(id);
        if (veljavnostDo != null){
            dest.writeLong(veljavnostDo.getTime());
        }else{
            dest.writeLong(0);
        }
        dest.writeInt(prioriteta);
        dest.writeString(operater_sprememba);
        dest.writeInt(prioritetaCeste);
        if (veljavnostOd != null){
            dest.writeLong(veljavnostOd.getTime());
        }else{
            dest.writeLong(0);
        }
        dest.writeString(cesta);
        if (vneseno != null){
            dest.writeLong(vneseno.getTime());
        }else{
            dest.writeLong(0);
        }
        if (updated != null){
            dest.writeLong(updated.getTime());
        }else{
            dest.writeLong(0);
        }
        dest.writeDouble(x_wgs);
        dest.writeString(opisEn);
        dest.writeInt(stacionaza);
        dest.writeString(operater_vnos);
        dest.writeString(odsek);
        dest.writeString(vzrokEn);
        dest.writeString(icon);
        if (spremenjeno != null){
            dest.writeLong(spremenjeno.getTime());
        }else{
            dest.writeLong(0);
        }
        dest.writeString(vzrok);
        if (dovoljenjeDatZac != null){
            dest.writeLong(dovoljenjeDatZac.getTime());
        }else{
            dest.writeLong(0);
        }
        dest.writeDouble(y);
        dest.writeDouble(x);
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild Events from a Parcel,
     * or to size arrays of them.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }

        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Each date slot is wrapped in new
     * Date, so a date that was null when written comes back as a Date at epoch 0.
     */
    private Event(Parcel in){
        dovoljenjeDatKon = new Date(in.readLong());
        y_wgs = in.readDouble();
        kategorija = in.readString();
        zbrisano = new Date(in.readLong());
        isMejniPrehod = in.readInt() == 1;
        opis = in.readString();
        vir = in.readString();
        operater_izbris = in.readString();
        id = in.readLong();
        veljavnostDo = new Date(in.readLong());
        prioriteta = in.readInt();
        operater_sprememba = in.readString();
        prioritetaCeste = in.readInt();
        veljavnostOd = new Date(in.readLong());
        cesta = in.readString();
        vneseno = new Date(in.readLong());
        updated = new Date(in.readLong());
        x_wgs = in.readDouble();
        opisEn = in.readString();
        stacionaza = in.readInt();
        operater_vnos = in.readString();
        odsek = in.readString();
        vzrokEn = in.readString();
        icon = in.readString();
        spremenjeno = new Date(in.readLong());
        vzrok = in.readString();
        dovoljenjeDatZac = new Date(in.readLong());
        y = in.readDouble();
        x = in.readDouble();
    }

    /**
     * Lets code build an empty Event and fill it through the setters.
     */
    public Event(){}

    @Override public String getMessage() {
        // Trims the leading and trailing whitespace of opis for the list text.
        return getOpis().trim();
    }

    @Override
    public boolean equals(Object o) {
        boolean return_val = false;

        // Two Events are equal when their ids match, whatever their other fields hold. Any
        // non-Event, including null, gives false.
        if (o instanceof Event) {
            Event e = (Event) o;
            if (e.getId() == Event.this.getId())
                return_val = true;
        }
        return return_val;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves, which keeps it
        // consistent with equals. For example, id 5 hashes to 5, and id 4294967297 gives
        // 4294967296 before the cast, then 0 after it.
        return (int) (getId() ^ (getId() >>> 32));
    }

    @Override public SpannableStringBuilder getNotification() {
            SpannableStringBuilder item = new SpannableStringBuilder();
            item.append(getVzrok());
            item.append(": ");
            // The span is set before the road is appended, so only the "cause: " prefix is white.
            // For example, "Zastoj" and "A1" give "Zastoj: A1" with the span on characters 0 to 8.
            item.setSpan(new ForegroundColorSpan(Color.WHITE), 0, item.length(), 0);
            item.append(getCesta());
            return item;

    }
}
