/*
 * Keeps a one-row SysParams table in the local SQLite database. read returns that row as a
 * SysParams object, or null when the table is empty. sync runs a remote query through MyBridge,
 * then in one transaction clears the table and stores the first returned row. It posts progress
 * and errors to the UI handler.
 */
package com.calrotec.sysscan.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.calrotec.sysscan.etc.DbHelper;
import com.calrotec.sysscan.etc.MyBridge;
import com.calrotec.sysscan.etc.Sync;

import org.json.JSONObject;

public class SysParamsDAO {

	public SysParams read() {
		SysParams item = null;
		SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
		Cursor csr = db.rawQuery("SELECT * FROM SysParams", null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the check below
		// returns null.
		csr.moveToFirst();
		if (!csr.isAfterLast()) {
			item = new SysParams();
			item.populate(csr);
		}
		csr.close();
		return item;
	}

	
	public boolean sync(MyBridge b, Handler uihandler)
	{
		boolean result = false;
		SysParams domain = null;
		SQLiteDatabase db = null;

		if (uihandler != null)
			Sync.sendMessage(uihandler, Sync.NAME, "PARAMS");
		
		String sql = 
				 "     SELECT PAPR_TIPUSCLIENT=19 AS ESAULET, "
				+"PARA_COMPTADORARTICLES" 
				+"        FROM PARAMETRESPRIXANA"
				+"   LEFT JOIN PARAMETRES ON PAPR_REGISTRE=PARA_REGISTRE";

		try {
			// When the query reports false, nothing is written and false is returned.
			if (b.query(sql)) {
				db = DbHelper.getInstance().getWritableDatabase();
				try {
					db.beginTransactionNonExclusive();
					// Inside the transaction, so a failed insert keeps the old parameters.
					db.delete("SysParams", null, null);
					JSONObject jo = b.next();
					// only the first row is stored, always with id 1
					while (jo != null) {
						domain = new SysParams();
						domain.populate(jo);
						domain.setId(1);
						db.insertOrThrow("SysParams", null, domain.getContentValues());
						domain = null;
						break;
					}
					db.setTransactionSuccessful();
					// Also reached when the query returned no rows, leaving the table empty.
					result = true;					
				} catch (Exception ux) {
					Sync.sendMessage(uihandler, Sync.ERROR, ux.getMessage());
					Log.e("ArticleDAO", ux.getMessage());
				} finally {
					db.endTransaction();
					db.close();
				}
			}
		} catch (Exception x) {
			Sync.sendMessage(uihandler, Sync.ERROR, x.getMessage());
			Log.e("ArticleDAO", x.getMessage());
		}
		return result;
	}

}
