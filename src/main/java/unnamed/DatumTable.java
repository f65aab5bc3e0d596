/*
 * Manages geodetic datum definitions. recreateDatums rebuilds the datums SQLite table from the
 * bundled datums.txt asset inside one transaction. readCustomDatums and writeCustomDatums load and
 * save user datums as pipe-separated lines in custom_datums.txt in the data directory. The two
 * formats differ. The asset names an ellipsoid and gives rotations in arc seconds and a scale that
 * is multiplied by 1e-6. The custom file holds semi-major axis and flattening, with values taken
 * unconverted. Read and parse failures are swallowed and yield fewer datums or none.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public abstract class DatumTable {
	public static void recreateDatums(SQLiteDatabase db) {
		// readBuiltinDatums returns whatever it parsed before any error, so the table can be
		// recreated with only part of the list, or empty.
		final Datum[] builtins = DatumTable.readBuiltinDatums(Aplicacion.instance);
	
		try {
			db.beginTransaction();
			db.execSQL("DROP TABLE IF EXISTS datums");
			db.execSQL("CREATE TABLE IF NOT EXISTS datums (_id integer primary key autoincrement, datum_name text, datum_reg text, datum_ell text, datum_dx real, datum_dy real, datum_dz real, datum_rx real, datum_ry real, datum_rz real, datum_e real );");
	    	for (Datum b: builtins) {
	    		insertDatum(db, b);
	    	}
	    	// Without this mark, endTransaction rolls back. An insert failure caught below
	    	// therefore also undoes the drop and create, leaving the old table in place.
	    	db.setTransactionSuccessful();
		} catch (Exception e2) {
		} finally {
		    db.endTransaction();
		}
	}
	

	public static Datum[] readBuiltinDatums(Context context) {
	    ArrayList<Datum> list = new ArrayList<>();
	    try (BufferedReader reader = new BufferedReader(
	    		new InputStreamReader(context.getAssets().open("datums.txt")))) {
	    	String line = reader.readLine().trim();
	    	while (line != null) {
	    		// Lines starting with '#' are comments; lines without exactly ten pipe-separated
	    		// fields are skipped silently.
	    		if (!line.startsWith("#")) {
	    			String[] parts = line.trim().split("\\|");
		    		if (parts.length == 10) {
			    		// Rotations become radians: 1 arc second times PI/3600/180 is about
			    		// 4.848e-6. The last field times 0.000001 turns 2.5 into 0.0000025.
			    		Datum parsed = new Datum(
			    			parts[0].trim(), parts[1].trim(), parts[2].trim(),
			    			Double.parseDouble(parts[3].trim()),
			    			Double.parseDouble(parts[4].trim()),
			    			Double.parseDouble(parts[5].trim()),
			    			// rotations are given in arc seconds
			    			Double.parseDouble(parts[6].trim()) * Math.PI/3600/180,
			    			Double.parseDouble(parts[7].trim()) * Math.PI/3600/180,
			    			Double.parseDouble(parts[8].trim()) * Math.PI/3600/180,
			    			Double.parseDouble(parts[9].trim()) * 0.000001
			    		);
			    		list.add(parsed);
		    		}
	    		}
	    		line = reader.readLine();
	    	} 
	    	
	    } catch (Exception e) {}
	    // A bad number throws out of the loop to the catch, so only datums read before it are
	    // returned.
	    return list.toArray(new Datum[list.size()]);
	}
	
	public static void insertDatum(SQLiteDatabase db, Datum data) {
	    ContentValues values = new ContentValues();
	    values.put("datum_name", data.name);
	    values.put("datum_reg", data.description);
	    // Only the ellipsoid's name is stored, not its axes.
	    values.put("datum_ell", data.getEllipsoid().getName());
	    values.put("datum_dx", data.dx);
	    values.put("datum_dy", data.dy);
	    values.put("datum_dz", data.dz);
	    values.put("datum_rx", data.rx);
	    values.put("datum_ry", data.ry);
	    values.put("datum_rz", data.rz);
	    values.put("datum_e", data.dScale);
	    // insertOrThrow raises on failure, which the catch in recreateDatums turns into a
	    // rolled-back transaction.
	    db.insertOrThrow("datums", null, values);  
	}
	
	
	/**
	 * Fields are name, description, semi-major axis, flattening, dx, dy, dz, rx, ry, rz, scale,
	 * the order writeCustomDatums uses. The semi-minor axis is worked out from the flattening; the
	 * other values are taken as stored, unconverted.
	 */
	public  static Datum[] readCustomDatums() {
		ArrayList<Datum> list = new ArrayList<>();
		final File f = new File(Aplicacion.instance.settings.dataDir, "custom_datums.txt");
		if (f.exists()) {
			try(BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
			    for (String line; (line = br.readLine()) != null; ) {
			    	// Unlike the asset reader, fields are not trimmed, and a line may hold more
			    	// than eleven fields; only the first eleven are used.
			    	if (!line.startsWith("#") && !line.isEmpty()) {
			    		String[] fields = line.trim().split("\\|");
			    		if (fields.length > 10) {
			    			Datum p = null;
			    			try {
				    			// Example: a = 6378137 and f = 0.0033528 give a semi-minor axis of
				    			// about 6356752.4.
				    			p = new Datum(
						    			fields[0], fields[1],
						    			Double.parseDouble(fields[2]),
						    			// the file holds the flattening: b = a(1 - f)
						    			Double.parseDouble(fields[2]) * (1 - Double.parseDouble(fields[3])),
						    			Double.parseDouble(fields[4]),
						    			Double.parseDouble(fields[5]),
						    			Double.parseDouble(fields[6]),
						    			Double.parseDouble(fields[7]),
						    			Double.parseDouble(fields[8]),
						    			Double.parseDouble(fields[9]),
						    			Double.parseDouble(fields[10]) 
						    		);
			    			} catch (NumberFormatException e) {}
			    			// A line with a bad number is dropped and reading moves on to the next
			    			// line.
			    			if (p != null) list.add(p);
			    		}
			    	}
			    }
			} catch (Exception e) {}
		}
		return list.toArray(new Datum[0]);
	}
	
	public static void writeCustomDatums(ArrayList<Datum> list) {
		final File f = new File(Aplicacion.instance.settings.dataDir, "custom_datums.txt");
		// The whole file is rewritten from the list. Its first line is a '#' comment holding the
		// write time in epoch milliseconds, which readCustomDatums skips.
		try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(SafFileHelper.openOutputStreamFor(Aplicacion.instance, f, false), "UTF-8"))) {
			w.write("#");
			w.write(String.valueOf(System.currentTimeMillis()));
			w.write("\n");
			for (Datum d: list) {
				w.write(String.valueOf(d.name)); w.write("|");
				w.write(d.description);w.write("|");
				// Axis and flattening are written in the order readCustomDatums expects, so it can
				// rebuild the semi-minor axis from them.
				w.write(String.valueOf(d.getEllipsoid().getSemiMajorAxis()));w.write("|");
				w.write(String.valueOf(d.getEllipsoid().getFlattening()));w.write("|");
				w.write(String.valueOf(d.dx));w.write("|");
				w.write(String.valueOf(d.dy));w.write("|");
				w.write(String.valueOf(d.dz));w.write("|");
				w.write(String.valueOf(d.rx));w.write("|");
				w.write(String.valueOf(d.ry));w.write("|");
				w.write(String.valueOf(d.rz));w.write("|");
				w.write(String.valueOf(d.dScale));
				w.write("\n");
			}
		} catch (Exception e) {
			// Any write failure shows an error toast instead of propagating.
			Aplicacion.instance.showToastResourceOnMain(R.string.err_file_no3, 1, 3);
		}
	}
	
}
