/*
 * Holds a shared message reader "hrv" with number 78 and one uint16 field "time" in unit s, and
 * wraps another reader through the superclass constructor.
 */
package unnamed;

public class HrvType extends MessageReader {
	public static final MessageReader HRV = new MessageReader("hrv", 78);
	static {
		HRV.addField(new SensorProfile("time", 0, 
				132, 
				1000d, 0d, "s", false, ValueType.UINT16));
	}
	
	public HrvType(MessageReader base) {
		super(base);
	}

}
