/*
 * Holds a filter entry with an id, description and active flag, plus Integer and Boolean fields
 * for add, edit and remove actions. Entries sort by id.
 */
package com.syrevan.PointFit.library;

import android.support.annotation.NonNull;

public class Filtro implements Comparable<Filtro>{

    public Integer id, addInt, editInt, removeInt, addTask, editTaskHour, editTaskEmp, cancelTask, reopenTask, addTime, editTime, removeTime;
    public String desc;
    /**
     * Defaults to false, while active, add, edit and remove start as null unless set.
     */
    public Boolean blockable = false;
    public Boolean  active, add, edit, remove;

    public Filtro(Integer id, String desc, Boolean active) {
        this.id = id;
        this.desc = desc;
        this.active = active;
    }

    @Override
    public int compareTo(@NonNull Filtro another) {
        // Ascending by id: 7 against 3 gives 1, while 3 against 7, or equal ids, give -1. Null ids
        // throw on unboxing.
        return id > another.id ?1:-1;
    }
}
