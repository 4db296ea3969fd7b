/*
 * Parcelable pair of a push's title and text, written and read as two strings in the order title,
 * then message; both sides must keep that order.
 */
package pridaza.petrol.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Text push: a title and the message text.
 */
public class Message implements Parcelable {

    private String title;
    private String message;

    /**
     * Parcelable requires this public static field; Android calls it to rebuild a Message or make
     * an array of them.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public Message() {
    }

    private Message(Parcel in) {
        this();
        title = in.readString();
        message = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(message);
    }
}
