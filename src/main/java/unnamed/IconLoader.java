/*
 * Builds the list of cursor icons: built-in names from a string resource array, followed by the
 * PNG files found in settings.cursorDir. It also maps a position in that combined list to a bitmap
 * or file path. Positions below the built-in count mean resources; higher positions index the
 * directory listing minus that count. Files match when their lower-cased name ends in "png". The
 * directory order is whatever File.list/listFiles returns, and Java does not guarantee that order.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;

public abstract class IconLoader {
   /**
    * Example: count 3 gives {"0", "1", "2"}; count 0 gives an empty array.
    */
   public static String[] createNumberStrings(int count) {
      String[] arr = new String[count];

      for(int i = 0; i < count; ++i) {
         arr[i] = String.valueOf(i);
      }

      return arr;
   }

   /**
    * Offsets by the length of entries_list_cursor_entr2. Example: with 4 built-ins and 2 PNGs,
    * index 5 gives lista[1]. It returns null when the directory is missing, cannot be listed, or
    * the index is at or past the combined total.
    */
   public static String getCustomIconPath(int index) {
      File usersDir = new File(Aplicacion.instance.settings.cursorDir);
      int builtInCount = Aplicacion.instance.getResources().getStringArray(R.array.entries_list_cursor_entr2).length;
      String[] lista = null;
      if (usersDir.exists() && usersDir.isDirectory()) {
         lista = usersDir.list((dir, name) -> {
            return name.toLowerCase(Aplicacion.locale).endsWith("png");
         });
      }

      String path = null;
      if (lista != null && lista.length + builtInCount > index) {
         path = usersDir.getAbsolutePath() + File.separator + lista[index - builtInCount];
      }

      return path;
   }

   /**
    * Positions 0 and 1 are fixed resources. Other positions count past entries_list_cursor_entr3
    * into the PNG files. If the position falls outside that range or decodeFile returns null, the
    * result is drawable_aqui_s1.
    */
   public static Bitmap loadIconBitmap(int index) {
      if (index == 0) {
         return BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.drawable_aqui_s1);
      } else if (index == 1) {
         return BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.transparent);
      } else {
         File[] uLista = listIconFiles();
         int builtInCount = Aplicacion.instance.getResources().getStringArray(R.array.entries_list_cursor_entr3).length;
         if (uLista != null && index >= builtInCount && uLista.length + builtInCount > index) {
            Bitmap userIcon = BitmapFactory.decodeFile(uLista[index - builtInCount].getAbsolutePath());
            if (userIcon != null) {
               return userIcon;
            }
         }

         return BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.drawable_aqui_s1);
      }
   }

   /**
    * Returns an empty array rather than null when the directory is absent. listFiles itself can
    * still return null on an I/O error, which is why callers check for null.
    */
   public static File[] listIconFiles() {
      File usersDir = new File(Aplicacion.instance.settings.cursorDir);
      File[] empty = new File[0];
      return usersDir.exists() && usersDir.isDirectory() ? usersDir.listFiles((dir, name) -> {
         return name.toLowerCase(Aplicacion.locale).endsWith("png");
      }) : empty;
   }

   public static String[] getDefaultIconNames() {
      return buildIconNames(false);
   }

   public static String[] getAllIconNames() {
      return buildIconNames(true);
   }

   /**
    * `all` chooses entr3 over entr2. Built-in names come first, then each file name with its last
    * four characters removed ("arrow.png" becomes "arrow"). The positions therefore line up with
    * the indexing in loadIconBitmap and getCustomIconPath.
    */
   public static String[] buildIconNames(boolean all) {
      Context context = Aplicacion.instance;
      File[] uLista = listIconFiles();
      String[] arrNombres = context.getResources().getStringArray(all?R.array.entries_list_cursor_entr3:R.array.entries_list_cursor_entr2);
      if (uLista != null) {
         String[] arribarNombres = new String[arrNombres.length + uLista.length];
         int i = 0;
         int count = arrNombres.length;

         for(int j = 0; j < count; ++j) {
            arribarNombres[i] = arrNombres[j];
            ++i;
         }

         for(File f : uLista) {
            String fName = f.getName();
            arribarNombres[i] = fName.substring(0, fName.length() - 4);
            ++i;
         }

         arrNombres = arribarNombres;
      }

      return arrNombres;
   }

}
