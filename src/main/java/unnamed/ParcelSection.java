/*
 * Marks the end of a length-prefixed region of a Parcel so that skip can jump past it.
 */
package unnamed;

import android.os.Parcel;

public class ParcelSection
{
    public final Parcel parcel;

    public final int end;

    public ParcelSection(final Parcel parcel)
    {
        this.parcel = parcel;
        // dataPosition() is evaluated before readInt(), so the length counts from before its own
        // int. Position 8 with length 20 gives end 28.
        this.end = parcel.dataPosition() + parcel.readInt();
    }

    public void skip()
    {
        this.parcel.setDataPosition(this.end);
    }
}
