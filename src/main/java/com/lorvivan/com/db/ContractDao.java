/*
 * Reads and writes contracts. searchByHouseId returns every contract of one house whatever its
 * uId, and update and delete match rows by id.
 */
package com.lorvivan.com.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ContractDao {
    @Query("SELECT * FROM Contract WHERE houseId = :houseId")
    List<Contract> searchByHouseId(int houseId);

    @Insert
    void insert(Contract contract);

    @Update
    void update(Contract contract);

    @Delete
    void delete(Contract contract);
}
