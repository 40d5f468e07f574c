/*
 * Holds one searchable code of an article, as stored in the local SQLite table ARTICLES. It
 * defines that table's column names, their cursor positions and the create and drop SQL. An
 * Article is filled either from a local cursor row or from a JSON row read through MyBridge.
 * getContentValues turns it back into column values for inserts and updates. getEan13 appends an
 * EAN-13 check digit to a code, which findEan uses to retry 12-digit scans.
 */
package com.calrotec.sysscan.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.calrotec.sysscan.etc.MyBridge;

import java.io.Serializable;

import org.json.JSONObject;

public class Article implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "ARTICLES";
    public static final String COL_IDARTICLE = "IDARTICLE";
    public static final String COL_DESCRIPCIO = "DESCRIPCIO";
    public static final String COL_EAN = "EAN";
    public static final String COL_PRIORITAT = "PRIORITAT";
    public static final String COL_DATAALTA = "DATAALTA";
    public static final String COL_MESURA = "MESURA";
    public static final String COL_NOUEAN = "NOUEAN";


    /**
     * These positions follow the column order of CREATE_TABLE; populate(Cursor) relies on SELECT *
     * returning that same order.
     */
    public static final int ID_COL_IDARTICLE = 0;
    public static final int ID_COL_DESCRIPCIO = 1;
    public static final int ID_COL_EAN = 2;
    public static final int ID_COL_PRIORITAT = 3;
    public static final int ID_COL_DATAALTA = 4;
    public static final int ID_COL_MESURA = 5;
    public static final int ID_COL_NOUEAN = 6;

    /**
     * No primary key or unique constraint is declared, so one article can have several rows, one
     * per searchable code.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + COL_IDARTICLE + "  TEXT, "
                    + COL_DESCRIPCIO + " TEXT, "
                    + COL_EAN + "        TEXT, "
                    + COL_PRIORITAT + "  TEXT, "
                    + COL_DATAALTA + "   TEXT, "
                    + COL_MESURA + "\t  INTEGER,"
                    + COL_NOUEAN + "     TEXT) ";

    public static final String DROP_TABLE =
            "DROP TABLE " + TABLE_NAME;

    private String idArticle;
    private String descripcio;
    private String ean;
    private String prioritat;
    private String dataAlta;
    private Integer mesura;
    private String nouEan;
    /**
     * Not a table column; findEan sets it to the code that actually matched.
     */
    private String eanFinal;

    /**
     * Digits at even indices count once and digits at odd indices count three times. Example:
     * "400638133393" gives 20 + 3×23 = 89, so the check digit is 1 and the result is
     * "4006381333931". A non-digit character throws NumberFormatException, and an empty code
     * returns "0".
     */
    public static String getEan13(String code){
        int suma = 0;
        int valorSumar;

        //sumar evens*3 i imparells*1
        for (int i = 0; i < code.length(); i++) {
            valorSumar = Integer.parseInt(code.substring(i, i + 1));
            if (i % 2 != 0) valorSumar = valorSumar * 3;
            suma = suma + valorSumar;
        }

        // The outer % 10 turns 10 into 0 when the sum is already a multiple of 10.
        valorSumar = (10 - (suma % 10)) % 10;
        code = code + valorSumar;
        return code;
    }


    public Article() {
        this.setIdArticle(null);
        this.setDescripcio(null);
        this.setEan(null);
        this.setPrioritat(null);
        this.setDataAlta(null);
        this.setMesura(null);
        // Defaults to "N"; listNous returns only rows holding 'S'.
        this.setNouEan("N");
        this.setEanFinal(null);
    }

    public String getIdArticle() {
        return idArticle;
    }

    public void setIdArticle(String idArticle) {
        this.idArticle = idArticle;
    }

    public String getDescripcio() {
        return descripcio;
    }

    public void setDescripcio(String descripcio) {
        this.descripcio = descripcio;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public String getPrioritat() {
        return prioritat;
    }

    public void setPrioritat(String prioritat) {
        this.prioritat = prioritat;
    }

    public String getDataAlta() {
        return dataAlta;
    }

    public void setDataAlta(String dataAlta) {
        this.dataAlta=dataAlta;
    }

    public Integer getMesura() {
        return mesura;
    }

    public void setMesura(Integer mesura) {
        this.mesura = mesura;
    }

    public String getNouEan() {
        return nouEan;
    }

    public void setNouEan(String nouEan) {
        this.nouEan = nouEan;
    }

    public String getEanFinal() {
        return eanFinal;
    }

    public void setEanFinal(String eanFinal) {
        this.eanFinal = eanFinal;
    }

    public void populate(Cursor c) {
        this.setIdArticle(c.getString(ID_COL_IDARTICLE));
        this.setDescripcio(c.getString(ID_COL_DESCRIPCIO));
        this.setEan(c.getString(ID_COL_EAN));
        this.setPrioritat(c.getString(ID_COL_PRIORITAT));
        this.setDataAlta(c.getString(ID_COL_DATAALTA));
        this.setMesura(c.getInt(ID_COL_MESURA));
        this.setNouEan(c.getString(ID_COL_NOUEAN));
    }

    /**
     * The keys are the column aliases of ArticleDAO's remote queries, so those queries must keep
     * these names.
     */
    public void populate(JSONObject o) {
        this.setIdArticle(MyBridge.getStringNotNull(o, "ARTI_ARTICLE"));
        this.setDescripcio(MyBridge.getStringNotNull(o,"ARTI_DESCRIPCIO"));
        // CODIBUSCAR is whichever code a remote query branch searched on: the article id, a
        // barcode or another reference, depending on the branch.
        this.setEan(MyBridge.getStringNotNull(o,"CODIBUSCAR"));
        this.setPrioritat(MyBridge.getStringNotNull(o, "PRIORITAT"));
        this.setDataAlta(MyBridge.getStringNotNull(o,"DATAALTA"));
        this.setMesura(MyBridge.getInt(o, "ARTI_MESURA"));
        this.setNouEan(MyBridge.getStringNotNull(o,"NOUEAN"));
    }

    /**
     * eanFinal is left out.
     */
    public ContentValues getContentValues() {
        // The keys are exactly the table's columns, so the same values serve insertOrThrow,
        // insertWithOnConflict and update.
        ContentValues values = new ContentValues();
        values.put(Article.COL_IDARTICLE, getIdArticle());
        values.put(Article.COL_DESCRIPCIO, getDescripcio());
        values.put(Article.COL_EAN, getEan());
        values.put(Article.COL_PRIORITAT, getPrioritat());
        values.put(Article.COL_DATAALTA, getDataAlta());
        values.put(Article.COL_MESURA, getMesura());
        values.put(Article.COL_NOUEAN, getNouEan());
        return values;
    }
}
