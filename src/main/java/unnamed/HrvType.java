package unnamed;

public class HrvType extends MessageDefinition {
	public static final MessageDefinition HRV = new MessageDefinition("hrv", 78);
	static {
		HRV.addField(new SensorProfile("time", 0, 
				132, 
				1000d, 0d, "s", false, FieldType.UINT16));
	}
	
	public HrvType(MessageDefinition base) {
		super(base);
	}

}
