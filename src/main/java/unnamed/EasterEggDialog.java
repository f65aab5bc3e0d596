/*
 * Shows an alert dialog titled "..." whose message is a greeting formatted with a library name and
 * version. If formatting throws, a fixed apology message is shown instead.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

public abstract class EasterEggDialog {

	public static void showEasterEgg(Context context) {
		String msg;
		try {
			msg = String.format(
					"Hi pal, you've found Easter egg  :-)\n\n%s v%s\n" + "...by Alex Rowan\n\n"
							+ "http://filechooser.example/\n\n" + "Hope you enjoy this library!", "android-filechooser", "4.2" );
		} catch (Exception e) {
			msg = "Oops... You've found a broken Easter egg, try again later  :-(";
		}
		new AlertDialog.Builder(context).setTitle("...").setMessage(msg).show();
	}

}
