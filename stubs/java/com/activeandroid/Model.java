// Stand-in for ActiveAndroid (an ORM not served here): the base of stored classes; save() writes the
// @Column fields (superclasses' too) to the class's @Table, values bound through ContentValues.
package com.activeandroid;

public abstract class Model {
    private Long id;

    public final Long getId() {
        return id;
    }

    void setId(Long id) {
        this.id = id;
    }

    /** Inserts a row when there is no id yet (and takes the new id), else updates the row by Id. */
    public void save() {
        Database.save(this);
    }
}
