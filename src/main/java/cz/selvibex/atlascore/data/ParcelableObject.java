/*
 * Wraps a single value so it can be passed through a Parcel, together with a flag telling whether
 * it is an integer. The value and the flag are written and read in the same order, value first,
 * and this is what lets CREATOR rebuild the object.
 */
package cz.selvibex.atlascore.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableObject implements Parcelable {
    private Object object;
    /**
     * Stored as 1 or 0 so it can be written with writeInt; getIsInt turns it back into a boolean.
     */
    private int isInt;

    public ParcelableObject(Object object, boolean isInt) {
        this.object = object;
        this.isInt = isInt ? 1 : 0;
    }

    public ParcelableObject(Parcel in) {
        // must mirror writeValue in writeToParcel
        this.object = in.readValue(Object.class.getClassLoader());
        this.isInt = in.readInt();
    }

    public Object getValue() {
        return object;
    }

    public boolean getIsInt(){
        return isInt == 1;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ParcelableObject createFromParcel(Parcel in) {
            return new ParcelableObject(in);
        }
        public ParcelableObject[] newArray(int size) {
            return new ParcelableObject[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(this.object);
        out.writeInt(this.isInt);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }
}
