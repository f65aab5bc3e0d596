/*
 * Contract for an engine that turns tagged text into styled runs at a base level, takes a scale,
 * resolves family names and can be released; its nested exception extends IllegalArgumentException
 * and so is unchecked.
 */
package unnamed;

public interface TextLayoutEngine {
	void release();
	
	int getSize();
	int getCount();
	
	RenderStyle[] createRuns(Contour.Alignment hardAlignment, TagSet text, int baseLevel);
	
	void setScale(float scale);
	
	String resolve(String family);
	
	public static class InvalidSpecException extends IllegalArgumentException {
		public InvalidSpecException(String message) {
			super(message);
		}
		
		public InvalidSpecException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
