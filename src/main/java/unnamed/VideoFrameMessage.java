/*
 * Defines a shared "video_frame" MessageReader and adds its timestamp, timestamp_ms and
 * frame_number field descriptors once, in a static block at class load; instances are built from
 * an existing MessageReader.
 */
package unnamed;

public class VideoFrameMessage extends MessageReader {
    public static final MessageReader VIDEO_FRAME = new MessageReader("video_frame", 169);

    static {
        VIDEO_FRAME.addField(new SensorProfile("timestamp", 253, 134, 1.0, 0.0, "s", false, ValueType.DATE_TIME));
        VIDEO_FRAME.addField(new SensorProfile("timestamp_ms", 0, 132, 1.0, 0.0, "ms", false, ValueType.UINT16));
        VIDEO_FRAME.addField(new SensorProfile("frame_number", 1, 134, 1.0, 0.0, "", false, ValueType.UINT32));
    }

    public VideoFrameMessage(MessageReader mesg) {
        super(mesg);
    }
}
