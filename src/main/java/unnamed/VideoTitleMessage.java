/*
 * Defines the video_title message layout, number 185, as a shared MessageReader. Its three fields
 * are registered once in the static initializer: message_index, message_count and text.
 */
package unnamed;

public class VideoTitleMessage extends MessageReader {
    public static final MessageReader VIDEO_TITLE = new MessageReader("video_title", 185);
    static {
        VIDEO_TITLE.addField(new SensorProfile("message_index", 254, 132, 1.0, 0.0, "", false, ValueType.MESSAGE_INDEX));
        VIDEO_TITLE.addField(new SensorProfile("message_count", 0, 132, 1.0, 0.0, "", false, ValueType.UINT16));
        VIDEO_TITLE.addField(new SensorProfile("text", 1, 7, 1.0, 0.0, "", false, ValueType.STRING));
    }

    public VideoTitleMessage(MessageReader articulatorPosition) {
        super(articulatorPosition);
    }
}
