/*
 * Writes a length-prefixed block into a Parcel: the constructor reserves an int, and
 * finishSizePrefix later fills it in.
 */
package unnamed;

public class ParcelSizeWriter {
	public final android.os.Parcel parcel;
	public final int sizePosition;

	public ParcelSizeWriter(android.os.Parcel parcel) {
		this.parcel = parcel;
		sizePosition = parcel.dataPosition();
		parcel.writeInt(0);
	}

	public void finishSizePrefix() {
		int pos = parcel.dataPosition();
		parcel.setDataPosition(sizePosition);
		// The count includes the 4 prefix bytes. For example, slot 8 and current position 48 store
		// 40.
		parcel.writeInt(pos - sizePosition);
		parcel.setDataPosition(pos);
	}
}
