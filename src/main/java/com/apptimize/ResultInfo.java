/*
 * Identifies an experiment by a numeric id and a name, with value equality over both fields so
 * result entries can be matched to their experiment.
 */
package com.apptimize;

/**
 * The experiment a ResultEntry belongs to: its id and name.
 */
class ResultInfo {
    private final long id;
    private final String name;

    ResultInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }

    long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResultInfo)) {
            return false;
        }
        ResultInfo other = (ResultInfo) o;
        return id == other.id && DeepEquals.equalsNullable(name, other.name);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, folding its high 32 bits into the low ones. Equal objects always
        // share an id, so leaving the name out keeps this consistent with equals.
        return (int) (id ^ (id >>> 32));
    }
}
