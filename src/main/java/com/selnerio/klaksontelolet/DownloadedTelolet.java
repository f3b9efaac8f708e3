/*
 * Wraps a downloaded tab's id, shown as "Tab " followed by that id.
 */
package com.selnerio.klaksontelolet;

public class DownloadedTelolet {
    String id;

    public DownloadedTelolet(String id){
        this.id = id;
    }

    @Override
    public String toString(){
        return "Tab " + id;
    }
}
