/*
 * Generic holder for one push message payload of any type T.
 */
package pridaza.petrol.push.model;

/**
 * Wrapper for push message
 */
public class PushMsg<T> {
    private T msg;

    public T getMsg() {
        return msg;
    }

    public void setMsg(T msg) {
        this.msg = msg;
    }
}
