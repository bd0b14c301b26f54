// Stand-in for ActiveAndroid (an ORM not served here): a query on one model's table; where() arguments
// are bound as selection arguments, never put into the SQL text.
package com.activeandroid.query;

import com.activeandroid.Database;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From<T extends Model> {
    private final Class<T> table;
    private String where;
    private final List<String> arguments = new ArrayList<>();

    From(Class<T> table) {
        this.table = table;
    }

    /** Adds a condition with ? placeholders; a second call is joined with AND. */
    public From<T> where(String clause, Object... args) {
        where = where == null ? clause : "(" + where + ") AND (" + clause + ")";
        if (args != null) {
            for (Object arg : args) {
                arguments.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg));
            }
        }
        return this;
    }

    public List<T> execute() {
        return Database.select(table, where, args(), null);
    }

    /** The first matching row, or null when none matches. */
    public T executeSingle() {
        List<T> rows = Database.select(table, where, args(), "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String[] args() {
        return arguments.isEmpty() ? null : arguments.toArray(new String[0]);
    }
}
