/*
 * CourseMesg registers the "course" message layout once, in a static template, and gives typed
 * access to a wrapped message's name.
 */
package unnamed;

public class CourseMesg extends MessageReader {
    /**
     * Shared template that is filled in by the static block below, so the four fields are present
     * before any caller reads them.
     */
    public static final MessageReader COURSE = new MessageReader("course", 31);

    static {
        COURSE.addField(new SensorProfile("sport", 4, 0, 1.0, 0.0, "", false, ValueType.SPORT));
        COURSE.addField(new SensorProfile("name", 5, 7, 1.0, 0.0, "", false, ValueType.STRING));
        COURSE.addField(new SensorProfile("capabilities", 6, 140, 1.0, 0.0, "", false, ValueType.COURSE_CAPABILITIES));
        COURSE.addField(new SensorProfile("sub_sport", 7, 0, 1.0, 0.0, "", false, ValueType.SUB_SPORT));
    }

    public CourseMesg(MessageReader mesg) {
        super(mesg);
    }

    @Override
    public String getName() {
        // Reads field number 5, the same number registered above for "name".
        return readString(5, 0, 65535);
    }
}
