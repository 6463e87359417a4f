/*
 * Wraps the server entry list; getData returns null while no list is set.
 */
package com.elvozo.org.newmodel;

import java.util.List;

public class Config {
    private List<DataItem> data;

    public List<DataItem> getData() {
        return data;
    }

    public void setData(List<DataItem> data) {
        this.data = data;
    }
}
