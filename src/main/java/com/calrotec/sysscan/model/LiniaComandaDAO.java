/*
 * Creates, reads, updates and deletes LINIESCOMANDES rows through the DbHelper database. list
 * returns rows in id order and attaches to each the Article that ArticleDAO finds by its id. Each
 * write runs in its own transaction, and exceptions are logged and not rethrown, so callers get no
 * error signal. When a write fails its transaction is left unmarked and rolled back.
 */
package com.calrotec.sysscan.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calrotec.sysscan.etc.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class LiniaComandaDAO {

    public List<LiniaComanda> list() {
        LiniaComanda liniaComanda;
        List<LiniaComanda> list = new ArrayList<>();


        DbHelper dbHelper = DbHelper.getInstance();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Ordering by the AUTOINCREMENT id returns lines in the order they were inserted. SELECT *
        // keeps the positions that populate(Cursor) relies on.
        Cursor cursor = db.rawQuery("SELECT * FROM " + LiniaComanda.TABLE_NAME + " ORDER BY " + LiniaComanda.COL_ID, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            liniaComanda = new LiniaComanda();
            liniaComanda.populate(cursor);
            // One article lookup runs per row, and whatever findId returns becomes the line's
            // article.
            ArticleDAO articleDAO = new ArticleDAO();
            liniaComanda.setArticle(articleDAO.findId(liniaComanda.getIdArticle()));
            list.add(liniaComanda);
            cursor.moveToNext();
        }

        cursor.close();

        return list;
    }

    public void persist(LiniaComanda liniaComanda) {
        DbHelper dbHelper = DbHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();
            // insertWithOnConflict returns the new rowid, which is cast to int and stored as the
            // id. With CONFLICT_REPLACE, a line that already has an id overwrites its row instead
            // of failing.
            liniaComanda.setId((int) db.insertWithOnConflict(LiniaComanda.TABLE_NAME, null, liniaComanda.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE));
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("LiniaComandaDAO", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public void update(LiniaComanda liniaComanda) {
        DbHelper dbHelper = DbHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();
            db.update(LiniaComanda.TABLE_NAME,
                    liniaComanda.getContentValues(),
                    LiniaComanda.COL_ID + "=?",
                    new String[]{liniaComanda.getId().toString()});
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("LiniaComandaDAO", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public void delete(LiniaComanda liniaComanda) {
        DbHelper dbHelper = DbHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();
            // Deletes by id only, so the line's other fields do not matter here.
            db.delete(LiniaComanda.TABLE_NAME, LiniaComanda.COL_ID + " = ? ", new String[]{liniaComanda.getId().toString()});
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("LiniaComandaDAO", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAll() {
        DbHelper dbHelper = DbHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();
            // Empties the whole table in one transaction.
            db.delete(LiniaComanda.TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("LiniaComandaDAO", ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }


}
