// Stand-in for ActiveAndroid (an ORM not served here): the start of a query, new Select().from(Model.class).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public Select() {
    }

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table);
    }
}
