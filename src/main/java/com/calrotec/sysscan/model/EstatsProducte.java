/*
 * Holds one product-state row, an integer id and a description. It maps that row from a local
 * cursor or a bridge JSON object and turns it into ContentValues for insertion. The ID_COL_*
 * positions follow the column order in CREATE_TABLE, which is what a SELECT * on this table
 * returns.
 */
package com.calrotec.sysscan.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.calrotec.sysscan.etc.MyBridge;

import java.io.Serializable;

import org.json.JSONObject;

public class EstatsProducte implements Serializable {
    public static final String TABLE_NAME = "EstatsProducte";
    public static final String COL_ID = "ID";
    public static final String COL_DESCRIPCIO = "DESCRIPCIO";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
            + "(ID           INTEGER PRIMARY KEY, "
            + "DESCRIPCIO   TEXT"
            + ")";
    public static final String DROP_TABLE = "DROP TABLE " + TABLE_NAME;
    public static final int ID_COL_ID = 0;
    public static final int ID_COL_DESCRIPCIO = 1;
    private static final long serialVersionUID = 1L;


    private Integer id;
    private String descripcio;

    public EstatsProducte() {
        setId(null);
        setDescripcio(null);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDescripcio() {
        return descripcio;
    }

    public void setDescripcio(String descripcio) {
        this.descripcio = descripcio;
    }

    public void populate(Cursor cursor) {
        // These positional reads assume the cursor came from SELECT *, with ID first and
        // DESCRIPCIO second.
        setId(cursor.getInt(EstatsProducte.ID_COL_ID));
        setDescripcio(cursor.getString(EstatsProducte.ID_COL_DESCRIPCIO));
    }

    public void populate(JSONObject object) {
        // The keys ID and DESCRIPCIO match the aliases that EstatsProducteDAO.sync gives the
        // remote columns.
        setId(MyBridge.getInt(object, EstatsProducte.COL_ID));
        setDescripcio(MyBridge.getString(object, EstatsProducte.COL_DESCRIPCIO));
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        // A null id is stored as NULL, and SQLite then assigns a rowid to an INTEGER PRIMARY KEY
        // column.
        cv.put(EstatsProducte.COL_ID, getId());
        cv.put(EstatsProducte.COL_DESCRIPCIO, getDescripcio());

        return cv;
    }

}
