/*
 * Converts custom forms between three shapes: a JSON definition parsed into Item objects, a plain
 * text of "key ↣ value" lines, and an Android Bundle. print writes the text from a filled
 * FormDocument, getPairList and getPairs read that text back, and fillData lines saved values up
 * with a form's items so ItemToForm can prefill each field.
 */
package com.obdera.oruxmaps.modelo.form;

import android.os.Bundle;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FormDocument;
import unnamed.FormSection;
import unnamed.HttpHeader;
import unnamed.ViewField;

public class FormPrinter {

    /**
     * Appends, without clearing, exactly one entry per item in item order: the saved value for
     * that item's name, or null when the name is missing or text is null; data's indexes therefore
     * line up with items.
     */
    public static void fillData(List<Item<?>> items, String text, List<String> data) {
        if (text != null) {
            HashMap<String, String> pairs = getPairs(text);
            for (Item<?> i : items) {
                if (pairs.containsKey(i.name)) {
                    data.add(pairs.get(i.name));
                }
                else
                    data.add(null);
            }
        }
        else
            for (Item<?> i : items)
                    data.add(null);
    }






    /**
     * Parses a JSON array of field definitions; objects with an unknown type are skipped, and a
     * malformed array or entry stops parsing while keeping the items already built.
     */
    public static List<Item<?>> fromString(String content) {
        Gson gson = new Gson();
        List<Item<?>> items = new ArrayList<>();
        try {
            JSONArray jArray = new JSONArray(content);
            for (int i = 0, len = jArray.length(); i < len; i++) {
                JSONObject obj = jArray.getJSONObject(i);
                switch (obj.getString("type")) {
                    case "INTEGER":
                        Integer defaultValue = null;
                        try{
                            // INTEGER is built by hand so the default can be parsed from a string;
                            // a missing or non-numeric value such as "abc" leaves the default
                            // null.
                            defaultValue = Integer.parseInt(obj.getString("defaultValue"));
                        }catch (Exception e){
                            defaultValue = null;
                        }
                        items.add(new Item<>(Item.TIPO.INTEGER, obj.getString("name"),defaultValue));
                        break;
                    case "DOUBLE":
                    case "DATE":
                    case "TEXT":
                    case "LONGTEXT":
                    case "CHECKBOX":
                    case "TIME":
                        // The remaining types are mapped by Gson from the object's keys, so the
                        // JSON must use the Item field names.
                        items.add(gson.fromJson(obj.toString(), Item.class));
                        break;
                    case "SELECTOR":
                        items.add(gson.fromJson(obj.toString(), Item.ListItem.class));
                        break;
                    case "MULTISELECTOR":
                        items.add(gson.fromJson(obj.toString(), Item.MultiListItem.class));
                        break;
                }
            }
        } catch (JSONException ignored) {
        }

        return items;
    }

    /**
     * One entry per line with exactly two parts; a line such as "a -> b -> c" splits into three
     * and is dropped, as are section titles with no separator.
     */
    public static List<Map.Entry<String, String>> getPairList(String content) {
        List<Map.Entry<String, String>> pairs = new ArrayList<>();
        String[] lines = content.split("\n");
        for (String l : lines) {
            // The separator is chosen per line, preferring the " ↣ " that print writes and falling
            // back to " -> ".
            String[] parts = l.split(l.contains(" \u21a3 ") ? " \u21a3 " : " -> ");
            if (parts.length == 2)
                pairs.add(new HttpHeader(parts[0].trim(), parts[1].trim()));
        }
        return pairs;
    }

    /**
     * When a key repeats, the later line overwrites the earlier value.
     */
    public static HashMap<String, String> getPairs(String content) {
        HashMap<String, String> hashMap = new HashMap<>();
        List<Map.Entry<String, String>> pairs = getPairList(content);
        for (Map.Entry<String, String> entry : pairs)
            hashMap.put(entry.getKey(), entry.getValue());

        return hashMap;
    }

    public static String print(FormDocument formDocument) {
        StringBuilder sb = new StringBuilder();
        for (FormSection fs : formDocument.getSections())
            sb.append(printSection(fs, 0));
        return sb.toString();
    }

    public static Bundle printAsBundle(FormDocument formDocument) {
        Bundle bundle = new Bundle();
        for (FormSection fs : formDocument.getSections())
            printSectionToBundle(fs, bundle, 0);
        return bundle;
    }

    /**
     * Nested sections are flattened into one Bundle; keys are trimmed, blank keys are skipped, and
     * a repeated key keeps the last value.
     */
    private static void printSectionToBundle(FormSection section, Bundle bundle, int tabs) {
        for (ViewField field : section.getElements()) {
            if (field instanceof FormSection)
                printSectionToBundle((FormSection) field, bundle, tabs + 1);
            else {
                String value = field.getStringValue();
                String key = field.getKey().trim();
                if (!key.isEmpty())
                    bundle.putString(key, value);
            }
        }
    }


    /**
     * Emits the section title on its own line, then one "key ↣ value" line per field, with nested
     * sections inlined in order, which getPairList can parse back.
     */
    private static String printSection(FormSection section, int tabs) {
        StringBuilder sb = new StringBuilder();
        sb.append(section.getTitle());
        sb.append('\n');
        for (ViewField field : section.getElements()) {
            if (field instanceof FormSection)
                sb.append(printSection((FormSection) field, tabs + 1));
            else {
                String value = field.getStringValue();
                sb.append(field.getKey());
                sb.append(" \u21a3 ");
                sb.append(value);
                sb.append('\n');
            }
        }

        return sb.toString();
    }

}
