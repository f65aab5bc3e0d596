package unnamed;

/**
 * A message: ':', the addressee padded to 9 characters, ':', the text and an optional "{id"
 * message number. "ackNN" and "rejNN" texts answer message NN. The destination call of the frame
 * (the sending software) is kept.
 */
public class MessagePacketBody extends BaseRecord {
    public final String destination;
    public final String addressee;
    public final String text;
    public String messageNumber;
    public final boolean ack;
    public final boolean rej;

    public MessagePacketBody(byte[] body, String destination) throws Exception {
        super(body);
        this.destination = destination;
        String s = new String(body, "UTF-8");
        if (s.length() < 11 || s.charAt(10) != ':') {
            throw new Exception("Message packet too short");
        }
        addressee = s.substring(1, 10).trim().toUpperCase();
        String t = s.substring(11);
        int n = t.lastIndexOf('{');
        if (n >= 0) {
            messageNumber = t.substring(n + 1).trim();
            t = t.substring(0, n);
        }
        ack = t.startsWith("ack");
        rej = t.startsWith("rej");
        if (ack || rej) {
            messageNumber = t.substring(3).trim();
        }
        text = t;
        comment = t;
    }
}
