/*
 * Keeps a catalogue of background images in one SQLite table and picks which selfie to show next,
 * weighting the choice toward images shown least often. Callers reach every operation through the
 * one shared instance from getInstance. The table-facing methods are synchronized on it, and Java
 * monitors are reentrant, so getTopBackground can call deleteBackground, updateShowCount and
 * itself while already holding the lock. New rows start with a show count of -1. getTopBackground
 * and updateShowCount then turn that into a real count the first time the image is picked. Rows
 * whose file is gone are deleted when a lookup reaches them.
 */
package com.allefen.remo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allefen.remo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton store for background images in the "backgrounds" table. Every method that touches the
 * table is synchronized on this single instance.
 */
public class DataHelper extends SQLiteOpenHelper implements
		IPowerWallBackground {
	private static final String LOG_TAG = DataHelper.class.getName();

	private static final String DATABASE_NAME = "SelfieDB";
	private static final int DATABASE_VERSION = 2;

	private static final String TABLE_BG_DATA = "backgrounds";
	private static final String KEY_BG_ID = "id";
	private static final String KEY_BG_PATH = "path";
	private static final String KEY_BG_COUNT = "count";
	private static final String KEY_BG_BLACKLIST = "blacklist";
	private static final String KEY_BG_ORIENTATION = "orientation";
	private static final String KEY_BG_MEGA_PIXEL = "megapixel";
	private static final String KEY_IS_SELFIE = "isselfie";
	private static final String KEY_BG_CAPTURED_TIME = "capturedtime";

	/**
	 * Created lazily by getInstance and never reset, so every caller shares one helper and one
	 * database.
	 */
	private static DataHelper bgImageHelper;

	private DataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The context given on the first call is the one the helper is built with; contexts passed on
	 * later calls are ignored.
	 */
	public synchronized static DataHelper getInstance(Context context) {
		if (bgImageHelper == null) {
			bgImageHelper = new DataHelper(context);
		}
		return bgImageHelper;
	}

	/**
	 * Builds the backgrounds table. The count column defaults to 0, but addBackground always
	 * writes -1, so rows it adds start at -1.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ").append(TABLE_BG_DATA).append("(")
				.append(KEY_BG_ID).append(" LONG PRIMARY KEY,")

				.append(KEY_BG_PATH).append(" TEXT ,").append(KEY_BG_COUNT)
				.append(" INTEGER DEFAULT 0,").append(KEY_BG_MEGA_PIXEL)
				.append(" INTEGER ,").append(KEY_BG_BLACKLIST)
				.append(" INTEGER DEFAULT 0,").append(KEY_BG_ORIENTATION)
				.append(" INTEGER DEFAULT 0," + "").append(KEY_IS_SELFIE)
				.append(" INTEGER DEFAULT 0,").append(KEY_BG_CAPTURED_TIME)
				.append(" BIGINT DEFAULT 0");

		builder.append(")");
		database.execSQL(builder.toString());
	}

	/**
	 * Any version change drops the table and rebuilds it empty, so every stored row is lost on
	 * upgrade or downgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (oldVersion != newVersion) {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_BG_DATA);
			onCreate(database);
		}
	}

	/**
	 * Maps each row to a new PersonalImage. If reading fails partway, the error is logged and the
	 * rows read so far are returned, so the caller gets a possibly partial list rather than an
	 * exception.
	 */
	@Override
	public synchronized List<PersonalImage> getAllBackgrounds(
			boolean isOnlySelfieReq) {
		List<PersonalImage> personalImages = new ArrayList<PersonalImage>();
		String selectQuery = String.format("SELECT * FROM %s ",
				TABLE_BG_DATA);

		if (isOnlySelfieReq) {
			selectQuery = String.format(
					"SELECT * FROM %s WHERE %s = 1", TABLE_BG_DATA,
					KEY_IS_SELFIE);
		}

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					PersonalImage bgImage = new PersonalImage();
					bgImage.setId(cursor.getInt(cursor
							.getColumnIndex(KEY_BG_ID)));
					bgImage.setPath(cursor.getString(cursor
							.getColumnIndex(KEY_BG_PATH)));
					bgImage.setShowCount(cursor.getInt(cursor
							.getColumnIndex(KEY_BG_COUNT)));
					bgImage.setMegaPix(cursor.getInt(cursor
							.getColumnIndex(KEY_BG_MEGA_PIXEL)));
					bgImage.setOrientation(cursor.getInt(cursor
							.getColumnIndex(KEY_BG_ORIENTATION)));
					// The blacklist column holds the face-algorithm flag: 1 reads as true and any
					// other value as false, matching how updateBackground writes it.
					if (cursor.getInt(cursor.getColumnIndex(KEY_BG_BLACKLIST)) == 1) {
						bgImage.setFaceAlgoDone(true);
					} else {
						bgImage.setFaceAlgoDone(false);
					}

					bgImage.setCapturedTime(cursor.getLong(cursor
							.getColumnIndex(KEY_BG_CAPTURED_TIME)));
					personalImages.add(bgImage);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d(LOG_TAG,
					"Error while trying to get personalImages from database");
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return personalImages;
	}

	/**
	 * 1. Get Min Show Count and find out all the images corresponding to that
	 * minShowCount 2. Order them by megapixel, picking randomly among equal
	 * ones 3. Once selected image, then update its show count
	 */
	@Override
	public synchronized PersonalImage getTopBackground() {
		// Among selfie rows only, keeps those whose count equals the lowest selfie count, sorts
		// them by megapixel ascending, breaks ties at random and takes one. For example, with
		// counts {-1, -1, 4} and megapixels {8, 5, 12}, the two -1 rows qualify and the
		// 5-megapixel one is chosen.
		String selectMinQuery = String.format(
				"SELECT * FROM %s " + "WHERE %s = 1 AND %s = "
						+ "(SELECT MIN(%s) FROM %s WHERE %s = 1) "
						+ "ORDER BY %s, RANDOM() LIMIT 1",

				TABLE_BG_DATA, KEY_IS_SELFIE, KEY_BG_COUNT, KEY_BG_COUNT,
				TABLE_BG_DATA, KEY_IS_SELFIE,
				KEY_BG_MEGA_PIXEL
		);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectMinQuery, null);
		PersonalImage bgImage = null;

		try {
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				bgImage = new PersonalImage();
				bgImage.setId(cursor.getInt(cursor.getColumnIndex(KEY_BG_ID)));
				bgImage.setPath(cursor.getString(cursor
						.getColumnIndex(KEY_BG_PATH)));
				bgImage.setShowCount(cursor.getInt(cursor
						.getColumnIndex(KEY_BG_COUNT)));
				bgImage.setMegaPix(cursor.getInt(cursor
						.getColumnIndex(KEY_BG_MEGA_PIXEL)));
				bgImage.setOrientation(cursor.getInt(cursor
						.getColumnIndex(KEY_BG_ORIENTATION)));
				if (cursor.getInt(cursor.getColumnIndex(KEY_BG_BLACKLIST)) == 1) {
					bgImage.setFaceAlgoDone(true);
				} else {
					bgImage.setFaceAlgoDone(false);
				}

				bgImage.setCapturedTime(cursor.getLong(cursor
						.getColumnIndex(KEY_BG_CAPTURED_TIME)));
				// Check if path exists or not..
				if (new File(bgImage.getPath()).exists()) {
					// Update the showCount here only
					cursor.close();
					// Nulling these after closing keeps the finally block from closing them a
					// second time once updateShowCount has run.
					cursor = null;
					db.close();
					db = null;
					updateShowCount(bgImage);
				} else {
					// Delete the background from the table .. so that next
					// getTopBackground will work fine..
					deleteBackground(bgImage);
					// Retries after deleting the missing file's row. Each pass removes one row, so
					// the recursion ends at an image whose file exists or at an empty selfie set,
					// which returns null.
					bgImage = getTopBackground();
				}
			}

		} catch (Exception e) {
			Log.d(LOG_TAG, "Error while trying to get pwBgImages from database");
		} finally {
			if (cursor != null)
				cursor.close();

			if (db != null)
				db.close();
		}
		return bgImage;
	}

	/**
	 * Finds the highest count among selfie rows, lets getShowCount compute the picked image's new
	 * count from that, and writes it through updateBackground. Failures are logged, and the count
	 * is then left unchanged.
	 */
	private void updateShowCount(PersonalImage bgImage) {
		String selectMaxCountQuery = String
				.format("SELECT MAX(%s) AS MAX_SHOW_COUNT FROM %s WHERE %s = 1",
						KEY_BG_COUNT, TABLE_BG_DATA, KEY_IS_SELFIE);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getReadableDatabase();
			cursor = db.rawQuery(selectMaxCountQuery, null);
			int minShowCount = bgImage.getShowCount();
			int maxShowCount = -1;
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				maxShowCount = cursor.getInt(cursor
						.getColumnIndex("MAX_SHOW_COUNT"));
				// Example: counts {-1, 3, 5} with the -1 image picked give max 5, so it becomes 5.
				// If instead a 3 image is picked as the minimum, it becomes 4.
				int incrementedCount = getShowCount(minShowCount, maxShowCount);
				bgImage.setShowCount(incrementedCount);
				// Updating the showCount in db
				updateBackground(bgImage);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();

			if (db != null)
				db.close();
		}
	}

	/**
	 * -1 marks an image never shown. Such an image jumps to the current highest count, so it is
	 * not shown over and over ahead of the rest. If the highest count is also -1, meaning every
	 * selfie is new, it becomes 1. Otherwise the count rises by one.
	 */
	public int getShowCount(int minShowCount, int maxShowCount) {
		if (minShowCount == -1) {
			return (maxShowCount == -1) ? 1 : maxShowCount;
		}
		return minShowCount + 1;
	}

	@Override
	public synchronized boolean addBackground(PersonalImage bgImage) {

		boolean isOperationSuccess = false;
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			// The row id is the path's String hash, so adding the same path again collides on the
			// primary key. Two different paths with equal hashes would collide the same way.
			values.put(KEY_BG_ID, bgImage.getPath().hashCode());
			values.put(KEY_BG_PATH, bgImage.getPath());
			values.put(KEY_BG_MEGA_PIXEL, bgImage.getMegaPix());
			values.put(KEY_BG_ORIENTATION, bgImage.getOrientation());
			// -1 marks the image as never shown; getShowCount depends on this value.
			values.put(KEY_BG_COUNT, -1);
			values.put(KEY_IS_SELFIE, (bgImage.isSelfie()) ? 1 : 0);
			values.put(KEY_BG_CAPTURED_TIME, bgImage.getCapturedTime());

			// insert gives -1, without throwing, when the id is already stored.
			isOperationSuccess = db.insert(TABLE_BG_DATA, null, values) != -1;
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d(LOG_TAG, "Error while trying to add post to database");
		} finally {
			db.endTransaction();
		}
		return isOperationSuccess;
	}

	@Override
	public synchronized boolean updateBackground(PersonalImage bgImage) {

		boolean isOperationSuccess = false;
		// Stays -1 if update throws, so the method then reports false.
		int rows = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put(KEY_BG_COUNT, bgImage.getShowCount());
		values.put(KEY_BG_BLACKLIST, (bgImage.isFaceAlgoDone()) ? 1 : 0);

		try {
			// Only the count and blacklist columns are rewritten; the path, megapixel,
			// orientation, selfie flag and capture time stored at insert are left as they are.
			rows = db.update(TABLE_BG_DATA, values, KEY_BG_ID + " = ?",
					new String[] { String.valueOf(bgImage.getId()) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(LOG_TAG, "error in updating background " + e.getMessage());
		} finally {
			db.endTransaction();
			db.close();
		}
		// False when no row has this id or when the update failed.
		isOperationSuccess = rows > 0;
		return isOperationSuccess;
	}

	@Override
	public synchronized boolean deleteBackground(PersonalImage bgImage) {
		boolean isOperationSuccess = false;
		SQLiteDatabase database = this.getWritableDatabase();
		database.beginTransaction();
		try {
			// True only when a row with this id existed and was removed.
			isOperationSuccess = (database.delete(TABLE_BG_DATA, KEY_BG_ID
					+ "=" + bgImage.getId(), null) > 0);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
		return isOperationSuccess;
	}

	@Override
	public synchronized long getCount() {
		// Counts every row, selfies and non-selfies alike, unlike getTopBackground, which looks
		// only at selfies.
		long count = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null) {
			count = DatabaseUtils.queryNumEntries(db, TABLE_BG_DATA);
			db.close();
		}
		return count;
	}

	@Override
	public synchronized boolean deleteAllBackgrounds() {
		boolean isOperationSuccess = false;
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {

			// With no where clause every row is removed, so the result is true unless the delete
			// threw.
			db.delete(TABLE_BG_DATA, null, null);
			db.setTransactionSuccessful();
			isOperationSuccess = true;
		} catch (Exception e) {
			Log.d(LOG_TAG, "Error while trying to delete all posts and users");
		} finally {
			db.endTransaction();
			db.close();
		}
		return isOperationSuccess;
	}

	/**
	 * Returns null when no row has this id or when its file is missing, in which case the row is
	 * also deleted. Otherwise it adds one to the stored count directly, without the -1 handling of
	 * getShowCount, so a new image goes from -1 to 0.
	 */
	public synchronized PersonalImage getBackgroundById(int id) {
		String selectBGById = String.format("SELECT * FROM %s WHERE %s = %d",
				TABLE_BG_DATA, KEY_BG_ID, id);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectBGById, null);
		PersonalImage bgImage = null;
		try {
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				bgImage = new PersonalImage();
				bgImage.setId(cursor.getInt(cursor.getColumnIndex(KEY_BG_ID)));
				bgImage.setPath(cursor.getString(cursor
						.getColumnIndex(KEY_BG_PATH)));
				bgImage.setShowCount(cursor.getInt(cursor
						.getColumnIndex(KEY_BG_COUNT)));
				bgImage.setMegaPix(cursor.getInt(cursor
						.getColumnIndex(KEY_BG_MEGA_PIXEL)));
				bgImage.setOrientation(cursor.getInt(cursor
						.getColumnIndex(KEY_BG_ORIENTATION)));
				if (cursor.getInt(cursor.getColumnIndex(KEY_BG_BLACKLIST)) == 1) {
					bgImage.setFaceAlgoDone(true);
				} else {
					bgImage.setFaceAlgoDone(false);
				}

				bgImage.setCapturedTime(cursor.getLong(cursor
						.getColumnIndex(KEY_BG_CAPTURED_TIME)));
				if (new File(bgImage.getPath()).exists()) {
					bgImage.setShowCount(bgImage.getShowCount() + 1);
					updateBackground(bgImage);
				} else {
					deleteBackground(bgImage);
					bgImage = null;
				}
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "Error while trying to get pwBgImages from database");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bgImage;
	}
}
