package unnamed;

/**
 * A common ANT+ data page (battery status, manufacturer or product information) as the sensor
 * reports it; its text is what is shown.
 */
public class DataPage {
    public final int pageNumber;
    public final String text;

    public DataPage(int pageNumber, String text) {
        this.pageNumber = pageNumber;
        this.text = text;
    }

    @Override
    public String toString() {
        return text != null ? text : "page " + pageNumber;
    }
}
