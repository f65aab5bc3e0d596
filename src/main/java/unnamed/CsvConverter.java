package unnamed;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts a FIT file to CSV, one row per definition and data message:
 * "Type,Local Number,Message,Field 1,Value 1,Units 1,...". Several values of one field are joined
 * with '|'; values are scaled as the profile says. Arguments: "-b", the FIT file, the CSV file.
 */
public class CsvConverter {

    /** Returns false when the arguments are wrong or the file could not be read or written. */
    public boolean main(String[] args) {
        if (args.length < 3 || !"-b".equals(args[0])) return false;
        List<String> rows = new ArrayList<>();
        int[] maxFields = {0};
        FitDecoder session = new FitDecoder();
        try (InputStream in = new BufferedInputStream(new FileInputStream(args[1]))) {
            session.read(in, mesg -> {
                StringBuilder row = new StringBuilder("Data,").append(mesg.localNum).append(',').append(mesg.name);
                for (SensorProfile f : mesg.fields) {
                    StringBuilder value = new StringBuilder();
                    for (int i = 0; i < f.getNumValues(); i++) {
                        if (i > 0) value.append('|');
                        Object raw = f.getRawValue(i);
                        boolean scaled = raw instanceof Number && (f.scale != 1 || f.offset != 0);
                        value.append(scaled ? String.valueOf(f.getDouble(i)) : String.valueOf(raw));
                    }
                    row.append(',').append(quote(f.name)).append(',').append(quote(value.toString())).append(',').append(quote(f.unit));
                }
                maxFields[0] = Math.max(maxFields[0], mesg.fields.size());
                rows.add(row.toString());
            }, def -> {
                StringBuilder row = new StringBuilder("Definition,").append(def.localType).append(',').append(def.globalNum);
                for (int[] f : def.fieldDefs) {
                    row.append(',').append(f[0]).append(',').append(f[1]).append(',');
                }
                maxFields[0] = Math.max(maxFields[0], def.fieldDefs.length);
                rows.add(row.toString());
            });
        } catch (Exception e) {
            return false;
        }
        try (PrintWriter out = new PrintWriter(args[2], StandardCharsets.UTF_8.name())) {
            StringBuilder header = new StringBuilder("Type,Local Number,Message");
            for (int i = 1; i <= maxFields[0]; i++) {
                header.append(",Field ").append(i).append(",Value ").append(i).append(",Units ").append(i);
            }
            out.println(header);
            for (String r : rows) out.println(r);
            return !out.checkError();
        } catch (Exception e) {
            return false;
        }
    }

    private static String quote(String s) {
        return s == null ? "" : "\"" + s.replace("\"", "\"\"") + "\"";
    }
}
