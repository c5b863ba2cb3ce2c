/*
 * Stand-in for RushORM (co.uk.rushorm), which no registry serves here: a small object store on
 * Android's SQLite with just the members this app calls. Not the library's code.
 */
package co.uk.rushorm.android;

import co.uk.rushorm.core.RushStringSanitizer;

/**
 * This store binds every value as a query parameter, so a value needs no quoting or escaping and
 * is passed on as it is.
 */
public class AndroidRushStringSanitizer implements RushStringSanitizer {
    @Override
    public String sanitize(String string) {
        return string;
    }
}
