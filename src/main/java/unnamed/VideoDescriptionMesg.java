/*
 * Declares the video_description message layout as a shared static MessageReader with three fields
 * (message_index, message_count and text), registered once in the static block. Each instance
 * wraps a given MessageReader.
 */
package unnamed;

public class VideoDescriptionMesg extends MessageReader {

    public static final MessageReader videoDescription = new MessageReader("video_description", 186);

    static {
        videoDescription.addField(new SensorProfile(
                "message_index",
                254,
                132,
                1.0,
                0.0,
                "",
                false,
                ValueType.MESSAGE_INDEX
        ));

        videoDescription.addField(new SensorProfile(
                "message_count",
                0,
                132,
                1.0,
                0.0,
                "",
                false,
                ValueType.UINT16
        ));

        videoDescription.addField(new SensorProfile(
                "text",
                1,
                7,
                1.0,
                0.0,
                "",
                false,
                ValueType.STRING
        ));

    }

    public VideoDescriptionMesg(MessageReader messageReader) {
        super(messageReader);
    }
}
