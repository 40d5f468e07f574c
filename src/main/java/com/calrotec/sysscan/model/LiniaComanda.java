/*
 * Represents one scanned order line: EAN, article, quantity, weights, temperature, product state,
 * dates, lot and an EAN-128 flag. It converts that line to and from a SQLite cursor, a JSON object
 * and ContentValues. The full constructor saves the line to LINIESCOMANDES at once through
 * LiniaComandaDAO.persist, which also assigns the id. Comanda.sync later reads the getters to
 * build the remote insert, and LiniaComandaDAO.list rebuilds lines with the no-argument
 * constructor and populate.
 */
package com.calrotec.sysscan.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONObject;

public class LiniaComanda implements Serializable {
    public static final String TABLE_NAME = "LINIESCOMANDES";
    public static final String COL_ID = "ID";
    public static final String COL_EAN = "EAN";
    public static final String COL_IDARTICLE = "IDARTICLE";
    public static final String COL_QUANTITAT = "QUANTITAT";
    public static final String COL_PES = "PES";
    public static final String COL_PESETIQUETA = "PESETIQUETA";
    public static final String COL_TEMPERATURA = "TEMPERATURA";
    public static final String COL_IDESTAT = "IDESTAT";
    public static final String COL_CADUCITAT = "CADUCITAT";
    public static final String COL_DATAFABRICACIO = "DATAFABRICACIO";
    public static final String COL_LOT = "LOT";
    public static final String COL_EAN128 = "EAN128";

    /**
     * The column order here must match the ID_COL_* positions below. The trailing numbers count
     * from 1, while the positions count from 0.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
            + " (ID             INTEGER PRIMARY KEY AUTOINCREMENT, " //1
            + "EAN            TEXT, "                               //2
            + "IDARTICLE      TEXT, "                               //3
            + "QUANTITAT      REAL, "                               //4
            + "PES            REAL, "                               //5
            + "PESETIQUETA    REAL, "                               //6
            + "TEMPERATURA    REAL, "                               //7
            + "IDESTAT        INTEGER, "                            //8
            + "CADUCITAT      TEXT, "                               //9
            + "DATAFABRICACIO TEXT, "                               //10
            + "LOT            TEXT, "                               //11
            + "EAN128         INTEGER) ";                           //12
    public static final String DROP_TABLE = "DROP TABLE " + TABLE_NAME;
    /**
     * These zero-based positions are valid only for a SELECT * on this table, such as the one in
     * LiniaComandaDAO.list.
     */
    public static final int ID_COL_ID = 0;
    public static final int ID_COL_EAN = 1;
    public static final int ID_COL_IDARTICLE = 2;
    public static final int ID_COL_QUANTITAT = 3;
    public static final int ID_COL_PES = 4;
    public static final int ID_COL_PESETIQUETA = 5;
    public static final int ID_COL_TEMPERATURA = 6;
    public static final int ID_COL_IDESTAT = 7;
    public static final int ID_COL_CADUCITAT = 8;
    public static final int ID_COL_DATAFABRICACIO = 9;
    public static final int ID_COL_LOT = 10;
    public static final int ID_COL_EAN128 = 11;
    private static final long serialVersionUID = 1L;


    private Integer id;
    private String ean;
    private String idArticle;
    /**
     * Only the article's id is stored. The object itself is looked up again by
     * LiniaComandaDAO.list through ArticleDAO.findId.
     */
    private Article article;
    private BigDecimal quantitat;
    private BigDecimal pes;
    private BigDecimal pesEtiqueta;
    private BigDecimal temperatura;
    private Integer idEstat;
    private String caducitat;
    private String dataFabricacio;
    private String lot;
    /**
     * Stored as INTEGER 1 or 0.
     */
    private boolean ean128;

    /**
     * Builds an empty line for populate to fill and does not save anything. Fields not set here
     * still start as null or false.
     */
    public LiniaComanda() {
        setId(null);
        setEan(null);
        setIdArticle(null);
        setArticle(null);
        setQuantitat(null);
        setPes(null);
        setPesEtiqueta(null);
        setTemperatura(null);
        setIdEstat(null);
        setCaducitat(null);
        setEan128(false);
    }

    /**
     * article must be non-null because its id is read here. getContentValues also calls
     * doubleValue on quantitat, pes, pesEtiqueta and temperatura, so those must be non-null too;
     * otherwise persist catches the exception, logs it and leaves the row unsaved with a null id.
     */
    public LiniaComanda(String ean, Article article, BigDecimal quantitat, BigDecimal pes, BigDecimal pesEtiqueta, BigDecimal temperatura, Integer idEstat, String caducitat, String dataFabricacio, String lot, boolean ean128) {
        this.ean = ean;
        this.idArticle = article.getIdArticle();
        this.article = article;
        this.quantitat = quantitat;
        this.pes = pes;
        this.pesEtiqueta = pesEtiqueta;
        this.temperatura = temperatura;
        this.idEstat = idEstat;
        this.caducitat = caducitat;
        this.dataFabricacio = dataFabricacio;
        this.lot = lot;
        this.ean128 = ean128;

        // Creating a line with this constructor is itself a write, so every new instance adds one
        // row and gets its id from the insert.
        LiniaComandaDAO liniaComandaDAO = new LiniaComandaDAO();
        liniaComandaDAO.persist(this);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public String getIdArticle() {
        return idArticle;
    }

    public void setIdArticle(String idArticle) {
        this.idArticle = idArticle;
    }

    public Article getArticle() {
        return article;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public BigDecimal getQuantitat() {
        return quantitat;
    }

    public void setQuantitat(BigDecimal quantitat) {
        this.quantitat = quantitat;
    }

    public BigDecimal getPes() {
        return pes;
    }

    public void setPes(BigDecimal pes) {
        this.pes = pes;
    }

    public BigDecimal getPesEtiqueta() {
        return pesEtiqueta;
    }

    public void setPesEtiqueta(BigDecimal pesEtiqueta) {
        this.pesEtiqueta = pesEtiqueta;
    }

    public BigDecimal getTemperatura() {
        return temperatura;
    }

    public void setTemperatura(BigDecimal temperatura) {
        this.temperatura = temperatura;
    }

    public Integer getIdEstat() {
        return idEstat;
    }

    public void setIdEstat(Integer idEstat) {
        this.idEstat = idEstat;
    }

    public String getCaducitat() {
        return caducitat;
    }

    public void setCaducitat(String caducitat) {
        this.caducitat = caducitat;
    }

    public String getDataFabricacio() {
        return dataFabricacio;
    }

    public void setDataFabricacio(String dataFabricacio) {
        this.dataFabricacio = dataFabricacio;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public boolean getEan128() {
        return ean128;
    }

    public void setEan128(boolean ean128) {
        this.ean128 = ean128;
    }

    public void populate(Cursor cursor) {
        setId(cursor.getInt(LiniaComanda.ID_COL_ID));
        setEan(cursor.getString(LiniaComanda.ID_COL_EAN));
        setIdArticle(cursor.getString(LiniaComanda.ID_COL_IDARTICLE));
        // BigDecimal.valueOf goes through Double.toString, so a stored 1 comes back as 1.0, and
        // Comanda.sync then sends "1.0".
        setQuantitat(BigDecimal.valueOf(cursor.getDouble(LiniaComanda.ID_COL_QUANTITAT)));
        setPes(BigDecimal.valueOf(cursor.getDouble(LiniaComanda.ID_COL_PES)));
        setPesEtiqueta(BigDecimal.valueOf(cursor.getDouble(LiniaComanda.ID_COL_PESETIQUETA)));
        setTemperatura(BigDecimal.valueOf(cursor.getDouble(LiniaComanda.ID_COL_TEMPERATURA)));
        setIdEstat(cursor.getInt(LiniaComanda.ID_COL_IDESTAT));
        setCaducitat(cursor.getString(LiniaComanda.ID_COL_CADUCITAT));
        setDataFabricacio(cursor.getString(LiniaComanda.ID_COL_DATAFABRICACIO));
        setLot(cursor.getString(LiniaComanda.ID_COL_LOT));
        // Only a stored value of exactly 1 counts as true, matching the 1 or 0 written by
        // getContentValues.
        setEan128(cursor.getInt(LiniaComanda.ID_COL_EAN128) == 1);
    }

    public void populate(JSONObject object) {
        // optInt gives 0 for a missing key, so id becomes 0 rather than null. A missing numeric
        // key gives NaN from optDouble, and BigDecimal.valueOf(NaN) throws NumberFormatException.
        setId(object.optInt(LiniaComanda.COL_ID));
        // optString gives "" rather than null when the key is missing.
        setEan(object.optString(LiniaComanda.COL_EAN));
        setIdArticle(object.optString(LiniaComanda.COL_IDARTICLE));
        setQuantitat(BigDecimal.valueOf(object.optDouble(LiniaComanda.COL_QUANTITAT)));
        setPes(BigDecimal.valueOf(object.optDouble(LiniaComanda.COL_PES)));
        setPesEtiqueta(BigDecimal.valueOf(object.optDouble(LiniaComanda.COL_PESETIQUETA)));
        setTemperatura(BigDecimal.valueOf(object.optDouble(LiniaComanda.COL_TEMPERATURA)));
        setIdEstat(object.optInt(LiniaComanda.COL_IDESTAT));
        setCaducitat(object.optString(LiniaComanda.COL_CADUCITAT));
        setDataFabricacio(object.optString(LiniaComanda.COL_DATAFABRICACIO));
        setLot(object.optString(LiniaComanda.COL_LOT));
        setEan128(object.optInt(LiniaComanda.COL_EAN128) == 1);
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        // With no id, the insert lets SQLite assign the next AUTOINCREMENT value. With an id,
        // persist's CONFLICT_REPLACE replaces the existing row.
        if (getId() != null) cv.put(LiniaComanda.COL_ID, getId());
        cv.put(LiniaComanda.COL_EAN, getEan());
        // The id is taken from the attached Article, not from the idArticle field, so a line
        // without an article cannot be written.
        cv.put(LiniaComanda.COL_IDARTICLE, getArticle().getIdArticle());
        cv.put(LiniaComanda.COL_QUANTITAT, getQuantitat().doubleValue());
        cv.put(LiniaComanda.COL_PES, getPes().doubleValue());
        cv.put(LiniaComanda.COL_PESETIQUETA, getPesEtiqueta().doubleValue());
        cv.put(LiniaComanda.COL_TEMPERATURA, getTemperatura().doubleValue());
        cv.put(LiniaComanda.COL_IDESTAT, getIdEstat());
        cv.put(LiniaComanda.COL_CADUCITAT, getCaducitat());
        cv.put(LiniaComanda.COL_DATAFABRICACIO, getDataFabricacio());
        cv.put(LiniaComanda.COL_LOT, getLot());
        // Writes the flag as 1 or 0, which populate reads back with == 1.
        cv.put(LiniaComanda.COL_EAN128, getEan128() ? 1 : 0);

        return cv;
    }

}
