package com.calrevio.gmailclient.rush;

import co.uk.rushorm.core.RushColumn;
import co.uk.rushorm.core.RushStringSanitizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A column used for storing {@code List<String>} in sqlLite.
 */
public class RushColumnStringList implements RushColumn<List<String>> {

    /**
     * An item that itself contains a comma reads back as several items.
     */
    private static final String DELIMITER = ",";

    @Override
    public Class[] classesColumnSupports() {
        return new Class[]{List.class};
    }

    @Override
    public String sqlColumnType() {
        return "varchar(255)";
    }

    /**
     * The list is joined first and the sanitizer is applied to the joined string. A null list
     * throws in join.
     */
    @Override
    public String serialize(List<String> value, RushStringSanitizer sanitizer) {
        return sanitizer.sanitize(join(value));
    }

    @Override
    public List<String> deserialize(String value) {
        return split(value);
    }

    /**
     * Joins a {@code List<String>} to a string.
     *
     * @param strings a list of strings to join
     * @return string representation of the list
     */
    private String join(List<String> strings) {
        String result;
        // An empty list is stored as "", which split reads back as an empty list.
        if (strings.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < strings.size(); i++) {
                builder.append(strings.get(i)).append(DELIMITER);
            }
            // Delete last delimiter.
            builder.delete(builder.lastIndexOf(DELIMITER), builder.length());
            result = builder.toString();
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Splits a {@code String} to a list.
     *
     * @param string string to split
     * @return a list of strings
     */
    private List<String> split(String string) {
        // A null column value gives a null list, not an empty one.
        List<String> result = null;
        if (string != null) {
            if (string.isEmpty()) {
                result = new ArrayList<>();
            } else {
                // String.split drops trailing empty strings, so "a,," reads back as ["a"].
                String[] items = string.split(DELIMITER);
                result = new ArrayList<>();
                for (String item : items) {
                    result.add(desanitize(item));
                }
            }
        }
        return result;
    }

    /**
     * Removes apostrophes from a chunk of the stored string.
     *
     * @param in a chunk of string to desanitize
     * @return desanitized string
     */
    private String desanitize(String in) {
        // Every apostrophe is removed, including any that were part of an item.
        return in.replace("'", "");
    }
}
