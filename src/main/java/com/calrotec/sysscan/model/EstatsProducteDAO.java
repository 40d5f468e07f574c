/*
 * Reads the local product states and rebuilds them from the remote ESTATSPRODUCTE table. sync
 * first runs a remote COUNT to size the progress messages, then fetches the rows. It deletes the
 * local table and inserts the new rows inside one transaction. An exception or a thread
 * interruption leaves that transaction unmarked, so the delete is rolled back and the previous
 * states remain.
 */
package com.calrotec.sysscan.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.calrotec.sysscan.etc.DbHelper;
import com.calrotec.sysscan.etc.MyBridge;
import com.calrotec.sysscan.etc.Sync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EstatsProducteDAO {

    public List<EstatsProducte> list() {
        EstatsProducte estatsProducte;
        List<EstatsProducte> list = new ArrayList<>();

        DbHelper dbHelper = DbHelper.getInstance();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // SELECT * keeps the column order that EstatsProducte.populate(Cursor) reads by position.
        // Results are sorted by description, not by id.
        Cursor cursor = db.rawQuery("SELECT * FROM " + EstatsProducte.TABLE_NAME + " ORDER BY " + EstatsProducte.COL_DESCRIPCIO, null);
        // On an empty table the cursor is already after the last row, so the loop does not run and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            estatsProducte = new EstatsProducte();
            estatsProducte.populate(cursor);
            list.add(estatsProducte);
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    public void sync(MyBridge bridge, Handler handler) {
        String sql;
        // total stays 0 if the count query fails or returns no usable value, and that switches off
        // progress messages.
        Integer i = 0, total = 0;
        if (handler != null)
            Sync.sendMessage(handler, Sync.NAME, "ESTATS PRODUCTE");
        try {
            sql = " SELECT COUNT(ESPR_ESTAT) AS count" +
                    "    FROM ESTATSPRODUCTE ";
            // A false result here does not stop the sync; the rows are still fetched, just without
            // progress percentages.
            if (bridge.query(sql)) {
                try {
                    JSONObject object = bridge.next();
                    if (object != null) {
                        Integer count = MyBridge.getInt(object, "count");
                        if (count != null) total = count;
                    }
                } catch (Exception e) {
                    Sync.sendMessage(handler, Sync.ERROR, e.getMessage());
                    Log.e("EstatsProducteDAO", e.getMessage());
                    // An error while reading the count ends sync before the local table is
                    // touched.
                    return;
                }
            }
            sql = " SELECT ESPR_ESTAT AS ID, ESPR_DESCRIPCIO AS DESCRIPCIO" +
                    "    FROM ESTATSPRODUCTE " +
                    "   ORDER BY ESPR_DESCRIPCIO";
            if (bridge.query(sql)) {
                DbHelper dbHelper = DbHelper.getInstance();
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    db.beginTransactionNonExclusive();
                    // The delete is inside the transaction, so if the transaction is not marked
                    // successful the old rows come back.
                    db.delete(EstatsProducte.TABLE_NAME, null, null);
                    JSONObject object = bridge.next();
                    while (object != null) {
                        if (Thread.currentThread().isInterrupted())
                            break;

                        EstatsProducte estatsProducte = new EstatsProducte();
                        estatsProducte.populate(object);
                        // insertOrThrow turns a failed insert into an exception, which sends the
                        // error and rolls back every change made so far.
                        db.insertOrThrow(EstatsProducte.TABLE_NAME, null, estatsProducte.getContentValues());
                        object = bridge.next();
                        i++;
                        // Example: the 7th row of 20 reports (7*100)/20 = 35.
                        if (total > 0) Sync.sendMessage(handler, Sync.PROGRESS, (i * 100) / total);
                    }

                    // After an interruption the transaction is left unmarked, so endTransaction
                    // discards both the delete and the partial inserts.
                    if (!Thread.currentThread().isInterrupted()) db.setTransactionSuccessful();
                } catch (Exception e) {
                    Sync.sendMessage(handler, Sync.ERROR, e.getMessage());
                    Log.e("EstatsProducteDAO", e.getMessage());
                } finally {
                    db.endTransaction();
                    // The database handle from DbHelper is closed once this sync is finished with
                    // it.
                    db.close();
                }
            }
        } catch (Exception e) {
            Sync.sendMessage(handler, Sync.ERROR, e.getMessage());
            Log.e("EstatsProducteDAO", e.getMessage());
        }
    }

}
