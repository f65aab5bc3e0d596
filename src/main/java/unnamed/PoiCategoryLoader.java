/*
 * Builds an in-memory tree of POI categories from the poi_categories table. Each row becomes a
 * LinkedCategory stored by id in a sorted map, and parents are linked in a second pass once every
 * row has been read, so row order does not matter. The category with the highest id becomes the
 * primary element and gets no parent assigned. Query errors are logged, not thrown, so a failed
 * read keeps only the rows loaded before it.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PoiCategoryLoader extends AbstractElementProvider implements LegacyElementProvider {
    public static final Logger logger = Logger.getLogger(PoiCategoryLoader.class.getName());

    /**
     * Constructor.
     *
     * @param db the database to read the POI categories from
     */
    public PoiCategoryLoader(SQLiteDatabase db) {
        // TreeMap is sorted by ids.
        elementsByIndex = new TreeMap<>();
        try {
            loadCategories(db);
        } catch (LoadException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public final void loadCategories(SQLiteDatabase db) throws LoadException {
        int maxId = 0;
        HashMap<PoiCategory, Integer> childsMap = new HashMap<>();
        Cursor curCat = null;
        try {
            // Columns are read by position: 0 is the id, 1 the name and 2 the parent id.
            curCat = db.rawQuery("SELECT * FROM poi_categories ORDER BY id ASC;", null);
            while (curCat.moveToNext()) {
                int id = curCat.getInt(0);
                String name = curCat.getString(1);
                int parent_id = curCat.getInt(2);
                LinkedCategory m = new LinkedCategory(name, null, id);
                elementsByIndex.put(id, m);
                // Parent ids are kept aside because the parent row may not have been loaded yet.
                childsMap.put(m, parent_id);
                if (id > maxId) maxId = id;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            if (curCat != null)
                try {
                    curCat.close();
                } catch (Exception ignore) {
                    logger.log(Level.SEVERE, ignore.getMessage(), ignore);
                }
        }
        // en maxId esta la id del padre
        primary = find(maxId);
        // Removing the root keeps it from being given a parent in the loop below.
        childsMap.remove(primary);
        Iterator<PoiCategory> childs = childsMap.keySet().iterator();
        while (childs.hasNext()) {
            PoiCategory childNode = childs.next();
            // A parent id that matches no loaded row gives a null parent.
            PoiCategory parentNode = find(childsMap.get(childNode));
            childNode.setParent(parentNode);
        }
    }

    /** The category with that id, or null. */
    public LinkedCategory find(int id) {
        return (LinkedCategory) elementsByIndex.get(id);
    }

    @Override
    public LinkedCategory getElement() throws DecodeException {
        return (LinkedCategory) super.getElement();
    }

    @Override
    public LinkedCategory getElementAt(int index) throws DecodeException {
        return (LinkedCategory) super.getElementAt(index);
    }
}
