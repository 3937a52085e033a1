/*
 * Room table of rental contracts. It is Serializable so a contract can travel in intent extras
 * between screens.
 */
package com.lorvivan.com.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/** A tenant's contract for the house houseId, kept for the user uId. idCardPic is an ArrayUtil string. */
@Entity
public class Contract implements Serializable {
    /**
     * Null until inserted; Room then generates the id, and update and delete find the row by it.
     */
    @PrimaryKey(autoGenerate = true)
    public Integer id;
    public int uId;
    public int houseId;
    public String name;
    public String phone;
    public String idCard;
    public String idCardPic;
    public String peopleNum;
    public String startTime;
    public String lastTime;
    /** The rent cycle. */
    public String type;
    /** The rent day of the month. */
    public String time;
    public String rent;
    public String deposit;
    public String remarks;
}
