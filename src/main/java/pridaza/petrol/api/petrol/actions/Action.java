package pridaza.petrol.api.petrol.actions;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sales promotion of /petrol/sales-actions: title, picture URL, the period it runs as text and
 * its description. Parcelable so ActionsActivity can hand it to ActionActivity.
 */
public class Action implements Parcelable {

    private String title;
    private String img;
    private String duration;
    private String body;

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel source) {
            return new Action(source);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    public Action() {
    }

    private Action(Parcel in) {
        this();
        title = in.readString();
        img = in.readString();
        duration = in.readString();
        body = in.readString();
    }

    public String getTitle() {
        return title;
    }

    /**
     * URL of the promotion's picture.
     */
    public String getImg() {
        return img;
    }

    /**
     * The period the promotion runs, as display text.
     */
    public String getDuration() {
        return duration;
    }

    public String getBody() {
        return body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(img);
        dest.writeString(duration);
        dest.writeString(body);
    }
}
