/*
 * Room table of rooms to let. It is Serializable so a room can be put in intent extras.
 */
package com.lorvivan.com.db;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/** A room to let, kept for the user uId. pics and devices are ArrayUtil strings. */
@Entity
public class House implements Serializable {
    /**
     * Null until inserted, then generated by Room; contracts point at it through houseId.
     */
    @PrimaryKey(autoGenerate = true)
    public Integer id;
    public int uId;
    public String village;
    public String building;
    public String layer;
    public String number;
    public String area;
    public String title;
    public String remarks;
    public String type;
    public String phone;
    public String pics;
    public String devices;
    /** Set while browsing when the room has a contract; not stored. */
    @Ignore
    private boolean hasContract;

    /**
     * Named isHasContract so Kotlin code reads it as item.isHasContract.
     */
    public boolean isHasContract() {
        return hasContract;
    }

    public void setHasContract(boolean hasContract) {
        this.hasContract = hasContract;
    }
}
