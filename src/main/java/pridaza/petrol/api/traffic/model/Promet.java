package pridaza.petrol.api.traffic.model;

import pridaza.petrol.api.Response;

import java.util.Date;

public class Promet extends Response {

    private Events dogodki;
    private Date updated;
    private String copyright;
    private Status status;

    public Promet() {
        // When the object is built with the no-argument constructor, as Gson does, status starts
        // as OK unless the JSON supplies another value.
        this.status = Status.OK;
    }

    public Promet(Status status) {
        this.status = status;
    }

    public Events getDogodki() {
        return dogodki;
    }

    public void setDogodki(Events dogodki) {
        this.dogodki = dogodki;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public pridaza.petrol.api.Error getError() {
        // When the status is not OK, returns an Error with code 0 and the status name as its text;
        // for example, UNKNOWN_ERROR gives Error(0, "UNKNOWN_ERROR"). Otherwise it returns null.
        return hasError() ? new pridaza.petrol.api.Error(0, status.toString()) : null;
    }

    @Override
    public boolean hasError() {
        return status != Status.OK;
    }

    public enum Status {
        OK, UNKNOWN_ERROR
    }
}
