/*
 * Writes and reads keyed fields in an Android Parcel. writeKey starts each field with an int
 * length placeholder and the int key, first closing the previous field by patching its placeholder
 * with the byte distance from its start to the current position, so the last field needs an
 * explicit close(). skipToKey walks fields from startPosition using those lengths, looking keys up
 * in the ascending order they were written. subSection opens a nested codec over the same parcel
 * and support objects.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

public class ParcelWriter extends ParcelCodec {

    public final Parcel parcel;
    /**
     * Parcel position where each key's field starts, read back by close to patch in the length.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    public final int startPosition;
    public final int endPosition;
    public int position;
    public final String prefix;
    /**
     * Key of the field still awaiting its length, or -1 when none is open.
     */
    public int pendingKey = -1;
    /**
     * Last key read by skipToKey; -1 before any field has been read.
     */
    public int currentKey = -1;

    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ParcelSupport(), new ParcelSupport(), new ParcelSupport());
    }

    public ParcelWriter(
        Parcel parcel, int startPosition, int endPosition, String prefix,
        ParcelSupport stringSupport, ParcelSupport charSequenceSupport, ParcelSupport parcelableSupport) {

        super(stringSupport, charSequenceSupport, parcelableSupport);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.prefix = prefix;
    }

    @Override
    public ParcelCodec subSection() {
        // The nested codec starts at the parcel's current position and ends at the outer end if no
        // field has been skipped yet, else at the outer read position; its prefix gains two
        // spaces.
        return new ParcelWriter(
            parcel, parcel.dataPosition(), position == startPosition ? endPosition : position,
            prefix + "  ", string, charSequence, parcelable);
    }

    // writes the length of the pending field into its placeholder
    @Override
    public void close() {
        int k = pendingKey;
        if (k >= 0) {
            // Example: a field opened at position 100 with one int of payload ends at 112, so 12
            // is written at 100 and the position returns to 112.
            int offset = offsets.get(k);
            k = parcel.dataPosition();
            parcel.setDataPosition(offset);
            parcel.writeInt(k - offset);
            parcel.setDataPosition(k);
        }
    }

    @Override
    public void writeKey(int key) {
        // close() runs first so the previous field's length stops just before this field's header.
        close();
        pendingKey = key;
        offsets.put(key, parcel.dataPosition());
        writeInt(0);  // offset placeholder
        writeInt(key);


    }

    @Override
    public void writeInt(int value) {
        parcel.writeInt(value);
    }

    @Override
    public void writeBytes(byte[] bytes) {
        if (bytes != null) {
            // The length goes ahead of writeByteArray's own framing so readBytes can size its
            // array before reading; -1 marks null.
            parcel.writeInt(bytes.length);
            parcel.writeByteArray(bytes);
        } else
            parcel.writeInt(-1);
    }

    @Override
    public void writeBoolean(boolean bool) {
        parcel.writeInt(bool ? 1:0);
    }


    // skips fields until the given key is found or a larger key is reached
    @Override
    public boolean skipToKey(int key) {
        do {
            if (position >= endPosition) {
                // At the end of the section only the last key read can match; a key above the
                // requested one ends the search because keys come in ascending order.
                return currentKey == key;
            } else {
                if (currentKey == key) {
                    return true;
                } else if (currentKey > key) {
                    return false;
                }else
                    parcel.setDataPosition(position);
                    int offset = parcel.readInt();
                currentKey = parcel.readInt();
                // The stored length covers header and payload, so position lands on the next
                // field's header while the parcel stays at this field's payload.
                position += offset;
            }
        }while (true);
    }

    @Override
    public int readInt() {
        return parcel.readInt();
    }

    @Override
    public Parcelable readParcelable() {
        return parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    @Override
    public boolean readBoolean() {
        return parcel.readInt()!=0;
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public byte[] readBytes() {
        int len = parcel.readInt();
        if (len < 0) return null;
        byte[] b = new byte[len];
        parcel.readByteArray(b);
        return b;
    }

    @Override
    public void writeString(String string) {
        parcel.writeString(string);
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        parcel.writeParcelable(parcelable, 0);
    }

    @Override
    public void writeCharSequence(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, parcel, 0);
    }
}
