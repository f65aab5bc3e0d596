/*
 * Builds a TextLayoutEngine from a StyleFile with one of two loaders, chosen by
 * DisplayOptions2.smoothing. Device scaling is applied only when loading returned an engine.
 */
package unnamed;

public abstract class RequestFactory {
    public static TextLayoutEngine create(StyleFile inputSource, IndexResolver resolver) {
        TextLayoutEngine stage;
        if (DisplayOptions2.smoothing) {
            stage = StyleXmlLoader.loadStyle(inputSource, resolver);
        } else {
            stage = BaseXmlParser.load(inputSource, resolver);
        }
        if (stage != null) {
            stage.setScale(Device.getScale() * Device.scaleFactor);
        }
        return stage;
    }
}
