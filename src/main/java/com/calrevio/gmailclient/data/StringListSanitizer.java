/*
 * Adds a list form to the Rush Android string sanitizer: each element goes through sanitize, in
 * order, into a new list of the same size.
 */
package com.calrevio.gmailclient.data;

import co.uk.rushorm.android.AndroidRushStringSanitizer;

import java.util.ArrayList;
import java.util.List;

public class StringListSanitizer extends AndroidRushStringSanitizer {

    public List<String> sanitizeList(List<String> input) {
        List<String> list = new ArrayList<>(input.size());
        for (String item : input) {
            list.add(sanitize(item));
        }
        return list;
    }
}
