/*
 * Parcelable pair of a title and an image URL for an image push; both are written and read as
 * strings in the order title, then URL, and the two sides must keep that order.
 */
package pridaza.petrol.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Image push: a title and the URL of the picture.
 */
public class Image implements Parcelable {

    private String title;
    private String image;

    /**
     * The static CREATOR that Parcelable requires, used by Android to rebuild an Image and its
     * arrays.
     */
    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    public Image() {
    }

    private Image(Parcel in) {
        this();
        title = in.readString();
        image = in.readString();
    }

    public String getTitle() {
        return title;
    }

    /**
     * URL of the picture.
     */
    public String getImage() {
        return image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(image);
    }
}
