package unnamed;

/**
 * An item report: ')' , a name of 3 to 9 characters ended by '!' (live) or '_' (killed), then a
 * plain or compressed position and a comment.
 */
public class ItemPacketBody extends BaseRecord {
    public String name;
    public boolean live;
    public Coordinate position;

    public ItemPacketBody(byte[] body) throws Exception {
        super(body);
        int end = 4;
        while (end < body.length && end <= 10 && body[end] != '!' && body[end] != '_') {
            end++;
        }
        if (end >= body.length || end > 10) {
            throw new Exception("Item name not terminated");
        }
        name = new String(body, 1, end - 1, "UTF-8");
        live = body[end] == '!';
        int at = end + 1;
        if (at < body.length && Character.isDigit(body[at])) {
            position = CoordinateParser.parseWideCoordinate(body, at);
            at += 19;
        } else {
            position = CoordinateParser.parseCoordinate(body, at);
            at += 13;
        }
        comment = new String(body, at, body.length - at, "UTF-8").trim();
    }
}
