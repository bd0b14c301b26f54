// Stand-in for ActiveAndroid (an ORM not served here): which database to open and which Model classes it holds.
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Configuration {
    static final String DEFAULT_DATABASE_NAME = "Application.db";

    final Context context;
    final String databaseName;
    final List<Class<? extends Model>> modelClasses;

    private Configuration(Context context, String databaseName, List<Class<? extends Model>> modelClasses) {
        this.context = context;
        this.databaseName = databaseName;
        this.modelClasses = Collections.unmodifiableList(new ArrayList<>(modelClasses));
    }

    public static class Builder {
        private final Context context;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<>();

        public Builder(Context context) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }

        public Builder addModelClass(Class<? extends Model> modelClass) {
            if (!modelClasses.contains(modelClass)) {
                modelClasses.add(modelClass);
            }
            return this;
        }

        public Configuration create() {
            // This stub always names the database Application.db; ActiveAndroid's create() first
            // takes a name from setDatabaseName or the manifest's AA_DB_NAME meta-data.
            return new Configuration(context, DEFAULT_DATABASE_NAME, modelClasses);
        }
    }
}
