/*
 * Builds the editable widget for one form Item, prefilled from its saved string value when there
 * is one and from the item's default otherwise.
 */
package com.obdera.oruxmaps.modelo.form;

import android.content.Context;
import android.text.InputType;

import com.github.dkharrat.nexusdialog.controllers.MultiSelectionController;
import com.github.dkharrat.nexusdialog.controllers.SelectionController;
import com.obdera.oruxmaps.Aplicacion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.CheckBoxController;
import unnamed.DatePickerField;
import unnamed.TextController;
import unnamed.TimePickerPreference;
import unnamed.ViewField;

public class ItemToForm {


    /**
     * Returns null for CONTAINER, since no case handles it.
     */
    public static <T> ViewField translate(Context context, Item<T> i, String data) {
        ViewField fc = null;
        switch (i.type) {
            case INTEGER:
                // The initial text is the saved data if present, else the default as a string,
                // else null; an INTEGER with default 5 and no data starts as "5".
                fc = new TextController(context, i.name, i.name, null, false, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, data != null ? data : (i.defaultValue == null ? null : "" + i.defaultValue));
                break;
            case DOUBLE:
                // Adds the decimal flag so signed fractions can be typed.
                fc = new TextController(context, i.name, i.name, null, false, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL, data != null ? data : (i.defaultValue == null ? null : "" + i.defaultValue));
                break;
            case TEXT:
                fc = new TextController(context, i.name, i.name, null, false, InputType.TYPE_CLASS_TEXT, data != null ? data : (i.defaultValue == null ? null : "" + i.defaultValue));
                break;
            case LONGTEXT:
                fc = new TextController(context, i.name, i.name, null, false, InputType.TYPE_CLASS_TEXT, data != null ? data : (i.defaultValue == null ? null : "" + i.defaultValue));
                break;
            case CHECKBOX:
                // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
                // saved text unchecks the box.
                fc = new CheckBoxController(context, i.name, i.name, data != null ? Boolean.parseBoolean(data) : (i.defaultValue == null ? false : (Boolean) i.defaultValue));
                break;
            case DATE:
                // Dates are read and shown as "MMM d, yyyy" in the app locale, so saved text in
                // another format fails to parse.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Aplicacion.locale);
                Date addDate = null;
                if (data != null) {
                    try {
                        addDate = sdf.parse(data);
                    } catch (ParseException ignored) {
                        // Here the default acts as a flag: true fills in the current date when the
                        // saved text is missing or unparsable; otherwise the date stays null.
                        if ((Boolean) i.defaultValue)
                            addDate = new Date();
                    }
                }
                else if ((Boolean) i.defaultValue)
                    addDate = new Date();
                fc = new DatePickerField(context, i.name, i.name, false, sdf, addDate);
                break;
            case SELECTOR:
                // The cast requires a ListItem, which is what FormPrinter.fromString builds for
                // SELECTOR.
                List<String> strings = Arrays.asList(((Item.ListItem) i).options);
                fc = new SelectionController(context, i.name, i.name, false, null, strings, data != null ? data : (i.defaultValue == null ? null : "" + i.defaultValue));
                break;
            case MULTISELECTOR:
                List<String> opt = Arrays.asList(((Item.MultiListItem) i).options);
                // One flag per option in the same order, all unchecked to start.
                List<Boolean> select = new ArrayList<>();
                for (String o : opt)
                    select.add(false);
                if (data != null) {
                    // Saved text is the chosen option names joined by ", "; options [Red, Green,
                    // Blue] with "Red, Blue" give [true, false, true], and unknown names are
                    // ignored.
                    String[] marks = data.split(", ");
                    for (String m : marks) {
                        m = m.trim();
                        for (int j = 0; j < opt.size(); j++) {
                            if (m.equals(opt.get(j))) {
                                select.set(j, true);
                                break;
                            }
                        }
                    }
                }
                fc = new MultiSelectionController(context, i.name, i.name, false, null, opt, select);
                break;
            case TIME:
                // The initial value is the current local time as zero-padded 24-hour "HH:mm", so
                // 9:05 becomes "09:05".
                Calendar current = Calendar.getInstance();
                String hour = String.format("%02d:%02d", current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE));
                fc = new TimePickerPreference(context, i.name, i.name, false, hour);
                break;
        }
        return fc;
    }
}
