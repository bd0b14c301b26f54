// Stand-in for ActiveAndroid (an ORM not served here): opens the SQLite database and makes the model tables.
package com.activeandroid;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    /**
     * Opens (or keeps) the configuration's database and runs CREATE TABLE IF NOT EXISTS for each of
     * its model classes. Calling it again is fine; a new context or database name reopens.
     */
    public static void initialize(Configuration configuration) {
        Database.open(configuration);
    }
}
