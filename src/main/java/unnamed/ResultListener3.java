/*
 * Single-method callback interface that is handed a ResultData through onResult.
 */
package unnamed;

public interface ResultListener3 {
	public void onResult(ResultData result);
}
