package pridaza.petrol.push.model;

/**
 * Wrapper for push message
 */
public class PushMsg<T> {
    /**
     * Payload of type T, which is chosen by the caller.
     */
    private T msg;

    public T getSg() {
        return msg;
    }

    public void setSg(T sg) {
        this.msg = sg;
    }
}
