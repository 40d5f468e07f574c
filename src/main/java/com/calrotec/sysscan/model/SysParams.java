/*
 * Holds a single system-parameters row: an id, the value stored as ZEROSARTICLE, and the ESAULET
 * flag. It maps that row from a local cursor or a bridge JSON object and turns it into
 * ContentValues. The JSON path reads the count from the remote key PARA_COMPTADORARTICLES,
 * converts ESAULET to a boolean and leaves id untouched.
 */
package com.calrotec.sysscan.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.calrotec.sysscan.etc.MyBridge;

import java.io.Serializable;

import org.json.JSONObject;

public class SysParams implements Serializable {
    public static final String TABLE_NAME = "SysParams";
    public static final String COL_ID = "ID";
    public static final String COL_ZEROSARTICLE = "ZEROSARTICLE";
    public static final String COL_ESAULET = "ESAULET";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
            + "(ID           INTEGER PRIMARY KEY, "
            + "ZEROSARTICLE INTEGER,"
            + "ESAULET      INTEGER)";
    public static final String DROP_TABLE = "DROP TABLE " + TABLE_NAME;
    public static final int ID_COL_ID = 0;
    public static final int ID_COL_ZEROSARTICLE = 1;
    public static final int ID_COL_ESAULET = 2;
    private static final long serialVersionUID = 1L;


    private Integer id;
    private Integer zerosArticle;
    /**
     * The constructor and both populate methods always leave this non-null. getContentValues
     * unboxes it, so a null set through setEsAulet would throw there.
     */
    private Boolean esAulet;

    public SysParams() {
        setId(null);
        setZerosArticle(null);
        setEsAulet(false);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getZerosArticle() {
        return zerosArticle;
    }

    public void setZerosArticle(Integer zerosArticle) {
        this.zerosArticle = zerosArticle;
    }

    public Boolean getEsAulet() {
        return esAulet;
    }

    public void setEsAulet(Boolean esAulet) {
        this.esAulet = esAulet;
    }

    public void populate(Cursor cursor) {
        setId(cursor.getInt(SysParams.ID_COL_ID));
        setZerosArticle(cursor.getInt(SysParams.ID_COL_ZEROSARTICLE));
        // Only a stored 1 means true, matching the 1 or 0 written by getContentValues.
        setEsAulet(cursor.getInt(SysParams.ID_COL_ESAULET) == 1);
    }

    /**
     * id is not read from JSON and keeps its current value, which is null on a freshly built
     * object.
     */
    public void populate(JSONObject object) {
        // The remote PARA_COMPTADORARTICLES value is what ends up in the local ZEROSARTICLE
        // column.
        setZerosArticle(MyBridge.getInt(object, "PARA_COMPTADORARTICLES"));
        Integer iEsAulet = MyBridge.getInt(object, "ESAULET");
        // A missing ESAULET key becomes false, and only the value 1 becomes true; for example, 2
        // gives false.
        if (iEsAulet != null)
            setEsAulet(iEsAulet == 1);
        else
            setEsAulet(false);
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        // A null id is stored as NULL, so SQLite assigns a rowid for the INTEGER PRIMARY KEY
        // column.
        cv.put(SysParams.COL_ID, getId());
        cv.put(SysParams.COL_ZEROSARTICLE, getZerosArticle());
        cv.put(SysParams.COL_ESAULET, getEsAulet() ? 1 : 0);

        return cv;
    }

}
