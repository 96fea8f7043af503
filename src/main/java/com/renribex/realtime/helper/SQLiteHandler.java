/*
 * Stores favourited channel ids in a single SQLite table and caps their number with
 * AppConfig.MAX_FAVOURITES. toogleFavourite is the main entry point: it checks membership, then
 * either deletes the row or calls favouriteUser. favouriteUser counts the existing rows through
 * getFavourites before inserting. A full list is reported only through the maxFavouritesReached
 * field and a Toast. The query methods each open and close their own database handle.
 */
package com.renribex.realtime.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import com.renribex.realtime.R;
import com.renribex.realtime.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class SQLiteHandler extends SQLiteOpenHelper {

    private static final String TAG = SQLiteHandler.class.getSimpleName();

    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "renribex";

    private Context Parent;
    /**
     * favouriteUser sets this when the cap blocks an insert; only toogleFavourite resets it to
     * false.
     */
    private Boolean maxFavouritesReached = false;

    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Used to build the Toast and read its string resource when the cap is reached.
        Parent = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Favourites table create query
        String CREATE_FAVOURITE_TABLE = "CREATE TABLE favourites (id INTEGER PRIMARY KEY, channelid VARCHAR(24))";

        // channelid is not declared unique; duplicates are avoided only by the lookup in
        // favouriteUser.
        db.execSQL(CREATE_FAVOURITE_TABLE);

        Log.d(TAG, "Database tables created");
    }




    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // An upgrade discards all stored favourites instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS favourites");

        // Re-Create tables
        onCreate(db);
    }


    public void favouriteUser(String channelid) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT channelid FROM favourites WHERE channelid = ?";
        Cursor c = db.rawQuery(selectQuery, new String[] {channelid});

        // If user not favourited, add to favourites
        if(!c.moveToFirst()) {

            ContentValues values = new ContentValues();
            values.put("channelid", channelid);

            // getFavourites closes the database it opens, which is why the handle is fetched again
            // before the insert.
            List storedFavourites = this.getFavourites();

            // With a cap of 25, a channel is still inserted when 24 are stored; the next attempt
            // sees 25 and is refused.
            if(storedFavourites.size() < AppConfig.MAX_FAVOURITES) {
                // Inserting row
                db = this.getWritableDatabase();
                db.insert("favourites", null, values);
            } else {
                maxFavouritesReached = true;

                // Max favourites reached
                Toast toast = Toast.makeText(Parent.getApplicationContext(),
                        Parent.getResources().getString(R.string.error_max_favourites)
                            .replace("{{ maxFavourites }}", AppConfig.MAX_FAVOURITES.toString())

                        , Toast.LENGTH_LONG);
                // The message's {{ maxFavourites }} placeholder has already been replaced with the
                // cap value.
                toast.show();
            }
        }

        c.close();
        db.close(); // Closing database connection
    }

    /**
     * Getting favourited channel ids from database
     * */
    public List getFavourites(){
        String selectQuery = "SELECT  * FROM favourites";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        List<String> favourites = new ArrayList<String>();

        // Rows come back without an ORDER BY. An empty table gives an empty list, never null.
        if(cursor.moveToFirst()){
            String channelid = cursor.getString(cursor.getColumnIndex("channelid"));
            favourites.add(channelid);
            while(cursor.moveToNext()) {
                channelid = cursor.getString(cursor.getColumnIndex("channelid"));
                favourites.add(channelid);
            }
        }
        cursor.close();
        db.close();
        Log.d(TAG, "Fetching user from Sqlite: " +  favourites.toString());

        return favourites;
    }




    /**
     * Deleting a user
     * */
    public void unfavouriteUser(String channelid) {
        // Deletes every row with that id, so any duplicates go together; an id that is not stored
        // deletes nothing.
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete the matching row
        db.delete("favourites", "channelid=?", new String[]{channelid});
        db.close();
    }

    /**
     * Fav check a user
     * */
    public Boolean checkFavourite(String channelid) {
        Boolean fav = false;
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT channelid FROM favourites WHERE channelid = ?";
        Cursor c = db.rawQuery(selectQuery, new String[] {channelid});

        // Any matching row counts as favourited; the result is never null.
        if(c.moveToFirst()) {
            fav = true;
        }

        c.close();
        db.close(); // Closing database connection

        return fav;
    }



    /**
     * Toggle a users favourite status
     * */
    public Boolean toogleFavourite(String channelid) {
        Boolean isfav = checkFavourite(channelid);

        if(isfav) {
            unfavouriteUser(channelid);
            return false;
        } else {
            // Cleared first, because favouriteUser signals a refused insert only by setting this
            // field.
            maxFavouritesReached = false;
            favouriteUser(channelid);
            // The return value is the resulting state: true only when the channel is now stored,
            // false after a removal or when the cap blocked the add.
            if(maxFavouritesReached) {
                return false;
            } else {
                return true;
            }


        }
    }
















}
