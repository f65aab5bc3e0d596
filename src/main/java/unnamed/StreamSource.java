/*
 * Declares a readable stream source with a listener, a flag hook and a factory.
 */
package unnamed;

import java.io.InputStream;

public interface StreamSource {
	
	public interface StreamFactory{
		StreamSource create(TemplateUrlTileSource source);
	}
	
	void setListener(TileKey listener);
	
	boolean handleFlag(boolean asFirst);
	
	void close();
	
	InputStream read();
}
