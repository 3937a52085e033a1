/*
 * Room database of houses and contracts, stored in the file house.db and shared as one lazily
 * built instance.
 */
package com.lorvivan.com.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/** The app's local database. The screens query it on the main thread. */
@Database(entities = {House.class, Contract.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract HouseDao houseDao();

    public abstract ContractDao contractDao();

    // synchronized makes concurrent first calls build the instance only once. The application
    // context keeps the instance from holding on to a screen.
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "house.db")
                    .allowMainThreadQueries().build();
        }
        return instance;
    }
}
