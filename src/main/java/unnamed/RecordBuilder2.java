/*
 * Mutable holder whose fields are set one by one, then handed as a whole to the Record2
 * constructor by build.
 */
package unnamed;

public class RecordBuilder2 {
	public byte flags;
	public long offset;
	public RecordMetadata metadata;
	public long length;
	public int size;
	public String name;
	public int count;
	public RecordSource source;
	public Tag[] keys;
	public Tag[] values;
	public int[] indexes;

	public Record2 build() {
		return new Record2(this);
	}
}
