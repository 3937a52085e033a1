/*
 * Queries for drilling down through the user's houses. Each list query filters by uId and by the
 * values chosen at the levels above, and the last query returns the rooms themselves.
 */
package com.lorvivan.com.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/** The user's houses, level by level: village, building, floor, type, each under the levels above. */
@Dao
public interface HouseDao {
    /**
     * DISTINCT returns each value once, however many rooms share it. The columns are text, so
     * ORDER BY sorts as text and "10" comes before "9".
     */
    @Query("SELECT DISTINCT village FROM House WHERE uId = :uId ORDER BY village")
    List<String> searchAllVillage(int uId);

    /**
     * uId comes last in every parameter list, after the chosen levels.
     */
    @Query("SELECT DISTINCT building FROM House WHERE uId = :uId AND village = :village ORDER BY building")
    List<String> searchBuildingByVillage(String village, int uId);

    @Query("SELECT DISTINCT layer FROM House WHERE uId = :uId AND village = :village AND building = :building"
            + " ORDER BY layer")
    List<String> searchLayerByVillage(String village, String building, int uId);

    @Query("SELECT DISTINCT type FROM House WHERE uId = :uId AND village = :village AND building = :building"
            + " AND layer = :layer ORDER BY type")
    List<String> searchTypeByVillage(String village, String building, String layer, int uId);

    @Query("SELECT * FROM House WHERE uId = :uId AND village = :village AND building = :building"
            + " AND layer = :layer AND type = :type ORDER BY number")
    List<House> searchHouseByType(String village, String building, String layer, String type, int uId);

    @Insert
    void insert(House house);

    @Update
    void update(House house);

    @Delete
    void delete(House house);
}
