/*
 * Data holder for one ride that parsing fills field by field under the JSON key names, while the
 * offer form writes the editable fields through the setters. Id, share_type and author have no
 * setters, so they only carry values that came from a response.
 */
package pridaza.petrol.prevozi.api;

import java.util.Date;

/**
 * One ride, as given by the search list and the carshare detail, and as filled in by the offer
 * form. A price of NaN means no price was given.
 */
public class CarShare extends PrevoziObject {

    /**
     * Stays 0 on a ride built by the offer form, as nothing here assigns it.
     */
    private long id;
    /** "share" for an offered ride, anything else for a ride that is sought. */
    private String share_type;
    private String from;
    private String from_country;
    private String to;
    private String to_country;
    private Date date_iso8601;
    private int num_people;
    /**
     * A primitive float cannot be null, so NaN marks a missing price; every comparison with NaN is
     * false, so test for it with Float.isNaN.
     */
    private float price;
    private String contact;
    private String comment;
    private String author;
    /**
     * A primitive, so it reads false when never set.
     */
    private boolean insured;

    public long getId() {
        return id;
    }

    public String getShare_type() {
        return share_type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFrom_country() {
        return from_country;
    }

    public void setFrom_country(String from_country) {
        this.from_country = from_country;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getTo_country() {
        return to_country;
    }

    public void setTo_country(String to_country) {
        this.to_country = to_country;
    }

    /**
     * The stored Date itself, not a copy: OfferActivity changes it in place.
     */
    public Date getDate_iso8601() {
        return date_iso8601;
    }

    public void setDate_iso8601(Date date_iso8601) {
        this.date_iso8601 = date_iso8601;
    }

    public int getNum_people() {
        return num_people;
    }

    public void setNum_people(int num_people) {
        this.num_people = num_people;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAuthor() {
        return author;
    }

    public boolean isInsured() {
        return insured;
    }

    public void setInsured(boolean insured) {
        this.insured = insured;
    }
}
