package com.soltevo.android.td.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soltevo.android.td.lib.BookmarkItem;
import com.soltevo.android.ui.UiUtils;

import java.util.ArrayList;

/**
 * Helper for the favorites table. Each public method opens the database itself and closes it
 * before returning.
 */
public class FavoritesDbHelper extends SQLiteOpenHelper {
	 
	   // Database Version
	   private static final int DATABASE_VERSION = 1;
	 
	   // Database Name
	   private static final String DATABASE_NAME = "FAVTURBODPRO";
	   private String logTag="FavOpenHelper";
	   String createTableSql = "CREATE TABLE IF NOT EXISTS favorites (FAVSEQ INTEGER PRIMARY KEY AUTOINCREMENT, FAVNAME TEXT, FAVURL TEXT, ICONPATH TEXT );";
	 
	   public FavoritesDbHelper(Context context) {
	      super(context, DATABASE_NAME, null, DATABASE_VERSION);
	   }
	 
	   @Override
	   public void onCreate(SQLiteDatabase db) {
	      db.execSQL(createTableSql);
	   }
	  
	   @Override
	   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		   // The create statement uses IF NOT EXISTS, so running it again keeps an existing table
		   // and its rows.
		   if(newVersion>2){
			   db.execSQL(createTableSql);		   
	      }
	   }
	   
	   // ///////////////////////////////////////////////////////////////
		// Insert Data in favorites Table //
		// ///////////////////////////////////////////////////////////////
		public int insertFavorite(String url, String name,String icon) {
			// Stays -1 when the insert throws. Otherwise it holds the new row id, which is the
			// FAVSEQ of the new favorite.
			int seq=-1;
			SQLiteDatabase database = this.getReadableDatabase();

			// ///////////Add data in Table ///////////////////////
			ContentValues data = new ContentValues();
			data.put("FAVURL", url);
			data.put("FAVNAME", name);
			data.put("ICONPATH", icon);
			
			try {
				   seq=(int)database.insertOrThrow("favorites", null, data);
				} catch (Exception e) {
				   UiUtils.logDebug(logTag,"Error while Insert url: "+e.getMessage());
				}
			/////////////////////////////////////////////////////////
			// Close Database
			database.close();
			return seq;
		}

		// ///////////////////////////////////////////////////////////////
				// Load data from Table "favorites" //
				// ///////////////////////////////////////////////////////////////

			public ArrayList<BookmarkItem> loadFavorites(int startseq,int maxItems) {

				// Build the query for the favorite fields
				String selectQuery = "select " 
						+ "FAVSEQ" + ", " 
						+ "FAVURL" + ", "
						+ "FAVNAME" + ", " 
						+ "ICONPATH"+""
						+ "  from " 
						+ "favorites" + " ";

				// A startseq of zero or less reads from the first row. Otherwise only later rows
				// are read, e.g. startseq 20 with maxItems 10 returns up to ten rows from FAVSEQ
				// 21 upward.
				if ( startseq > 0 ){
					selectQuery = selectQuery + " where "+"FAVSEQ" +" > "+ startseq+" "; 
				}
				
				// SQL requires ORDER BY to come before LIMIT, so this must be appended first.
				selectQuery = selectQuery + " order by "+"FAVSEQ";

				if ( maxItems > 0 ){
					selectQuery = selectQuery + " LIMIT "+ maxItems; 
				}
						
				// ArrayList to add favorites
				ArrayList<BookmarkItem> mBookmark = new ArrayList<BookmarkItem>();
				// Get SQLite Database for Read Data
				SQLiteDatabase db = this.getReadableDatabase();
				Cursor cursor = db.rawQuery(selectQuery, null);

				// Looping through all rows and adding to Arraylist
				cursor.moveToFirst();
				// On an empty result moveToFirst lands after the last row, so the list comes back
				// empty. Column indexes follow the select order FAVSEQ, FAVURL, FAVNAME, ICONPATH.
				while (cursor.isAfterLast() == false) {
					// Create favorite item from the row values
					BookmarkItem item = new BookmarkItem(cursor.getInt(0), cursor.getString(1),cursor.getString(2), cursor.getString(3));
					
					// Add favorite in ArrayList
					mBookmark.add(item);
					cursor.moveToNext();
				}

				if (cursor != null) {
					cursor.close();
				}
				db.close();

				return mBookmark;
			}

			// ///////////////////////////////////////////////////////////////
			// Delete Favorite //
			// ///////////////////////////////////////////////////////////////
			public int deleteFavorite(int seq) {
				// Get SQlite Database for write data
				SQLiteDatabase db = this.getReadableDatabase();
				String sID = "" + seq;
				// Delete favorite from database
				try {
					// Errors are ignored, and 0 is returned whether or not a row matched.
					db.delete("favorites","FAVSEQ" + "=?", new String[] { sID });
				} catch (Exception e) {

				}
				// Close Database
				db.close();
				return 0;
			}

			
			public int clearFavorites(){
				// Get SQlite Database for write data
				SQLiteDatabase db = this.getReadableDatabase();
				// Delete all favorites from database
				try {
					// A null where clause removes every row. AUTOINCREMENT keeps its counter, so
					// later favorites do not reuse old FAVSEQ values.
					db.delete("favorites", null, null);
				} catch (Exception e) {

				}
				// Close Database
				db.close();
				return 0;
			}	   
}
