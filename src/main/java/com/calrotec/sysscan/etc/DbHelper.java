/*
 * Owns the app's local SQLite database, sysscan.db, through one process-wide helper. init must be
 * called with a Context before getInstance returns anything but null. onCreate builds four tables:
 * system parameters, articles, product states and order lines. onUpgrade drops all four and
 * recreates them, so raising DATABASE_VERSION discards every stored row.
 */
package com.calrotec.sysscan.etc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper
{
	private final static String			DATABASE_NAME	= "sysscan.db";
	private final static int			DATABASE_VERSION= 10;
	private static DbHelper				instance		= null;

	private DbHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Only the first call builds the helper; the Context passed by later calls is ignored.
	 */
	public static void init(Context context)
	{
		if (instance == null)
			instance = new DbHelper(context);
	}

	public static DbHelper getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.i(DbHelper.class.getName(), "onCreate");
		try
		{
			db.execSQL(
				"CREATE TABLE SysParams(" +
					"ID           INTEGER PRIMARY KEY, " +
					"ZEROSARTICLE INTEGER," +
					"ESAULET      INTEGER)"
			);
			// ARTICLES has no primary key or unique constraint, so the schema accepts several rows
			// with the same IDARTICLE or EAN.
			db.execSQL(
				"CREATE TABLE ARTICLES (" +
					"IDARTICLE  TEXT, " +
					"DESCRIPCIO TEXT, " +
					"EAN        TEXT, " +
					"PRIORITAT  TEXT, " +
					"DATAALTA   TEXT, " +
					"MESURA\t  INTEGER," +
					"NOUEAN     TEXT) "
			);
			db.execSQL( 
				"CREATE TABLE EstatsProducte(" +
					"ID           INTEGER PRIMARY KEY, " +
					"DESCRIPCIO   TEXT)"
			);
			// AUTOINCREMENT stops SQLite from reusing the ID of a deleted order line.
			db.execSQL( 
				"CREATE TABLE LINIESCOMANDES (" +
					"ID             INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"EAN            TEXT, " +
					"IDARTICLE      TEXT, " +
					"QUANTITAT      REAL, " +
					"PES            REAL, " +
					"PESETIQUETA    REAL, " +
					"TEMPERATURA    REAL, " +
					"IDESTAT        INTEGER, " +
					"CADUCITAT      TEXT, " +
					"DATAFABRICACIO TEXT, " +
					"LOT            TEXT, " +
					"EAN128         INTEGER) "
			);
		}
		catch (Exception e)
		{
			Log.e(DbHelper.class.getName(), "Error creant la base de dades", e);
			// Rethrowing makes SQLiteOpenHelper roll back its transaction without recording the
			// version, so creation is attempted again on the next open.
			throw e;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		try
		{
			db.execSQL("DROP TABLE IF EXISTS SysParams");
			db.execSQL("DROP TABLE IF EXISTS ARTICLES");
			db.execSQL("DROP TABLE IF EXISTS EstatsProducte");
			db.execSQL("DROP TABLE IF EXISTS LINIESCOMANDES");
		}
		catch (Exception e)
		{
			Log.e(DbHelper.class.getName(), "Error actualitzant la base de dades", e);
		}
		finally
		{
			// Run in finally so the tables are recreated even when a drop failed; if onCreate
			// throws here, the upgrade fails as a whole.
			onCreate(db);
		}
	}
}
