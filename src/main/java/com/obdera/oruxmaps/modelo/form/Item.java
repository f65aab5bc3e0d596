/*
 * Describes one field of a custom form: its type, its name, which doubles as the key of its saved
 * value, and a default whose Java type depends on the field type. getTypeName gives a localized
 * label for the type, and the nested subclasses add the option lists for single and multiple
 * choice fields.
 */
package com.obdera.oruxmaps.modelo.form;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class Item<T> {


    public enum TIPO {INTEGER, DOUBLE, DATE, TEXT, LONGTEXT, SELECTOR, CHECKBOX, CONTAINER, TIME, MULTISELECTOR};

    /**
     * FormPrinter.fromString stores an Integer here for INTEGER fields; for other types Gson fills
     * it from the JSON, and ItemToForm casts it to Boolean for CHECKBOX and DATE.
     */
    public final T defaultValue;
    public final String name;
    public final TIPO type;


    public Item(Item.TIPO type, String name, T defaultValue) {
        super();
        this.defaultValue = defaultValue;
        this.name = name;
        this.type = type;
    }

    public String getTypeName(){
        // Each enum value maps to one localized label string from the app's resources.
        switch (type){
            case INTEGER: return Aplicacion.instance.getString(R.string.number);
            case CHECKBOX: return Aplicacion.instance.getString(R.string.checkbox);
            case CONTAINER: return Aplicacion.instance.getString(R.string.container);
            case DOUBLE: return Aplicacion.instance.getString(R.string.decimal);
            case DATE: return Aplicacion.instance.getString(R.string.date);
            case LONGTEXT: return Aplicacion.instance.getString(R.string.large_text);
            case MULTISELECTOR: return Aplicacion.instance.getString(R.string.multilist);
            case SELECTOR: return Aplicacion.instance.getString(R.string.list);
            case TEXT: return Aplicacion.instance.getString(R.string.text);
            case TIME: return Aplicacion.instance.getString(R.string.dc_time);
            default: return null;
        }
    }

    /**
     * Options for a SELECTOR field; the default is expected to be one of these strings.
     */
    public static class ListItem extends Item<String> {
        public final String[] options;
        public ListItem( String name, String defaultValue, String[] options) {
            super(Item.TIPO.SELECTOR, name, defaultValue);
            this.options = options;
        }
    }

    /**
     * Options for a MULTISELECTOR field, any number of which may be chosen.
     */
    public static class MultiListItem extends Item<String> {
        public final String[] options;
        public MultiListItem(String name, String defaultValue, String[] options) {
            super(Item.TIPO.MULTISELECTOR, name, defaultValue);
            this.options = options;
        }
    }

}
