/*
 * Reads and writes the local ARTICLES table through the DbHelper singleton, and refills it from
 * the remote database through MyBridge. The lookups are a text search, the list of rows marked as
 * new, a search by id and a search by code with fallbacks. sync and syncNautica share one shape. A
 * count query sets the total for progress, a data query streams the rows, and the local table is
 * replaced inside one transaction. Sync.sincronitzarDades calls them on its background thread and
 * hears back through Sync.sendMessage.
 */
package com.calrotec.sysscan.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.calrotec.sysscan.etc.DbHelper;
import com.calrotec.sysscan.etc.MyBridge;
import com.calrotec.sysscan.etc.Params;
import com.calrotec.sysscan.etc.Sync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ArticleDAO {

    /**
     * Matches the filter as a substring of description, code or id. GROUP BY IDARTICLE folds an
     * article's code rows into one result, sorted by description and capped at 1000. An empty
     * filter gives the pattern "%%", which matches every row where one of the three columns is not
     * NULL.
     */
    public List<Article> list(String filtre) {

        List<Article> list = new ArrayList<Article>();

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();

        String sql =
                "SELECT * FROM " + Article.TABLE_NAME + " "
                        + "WHERE ("
                        + Article.COL_DESCRIPCIO + " LIKE ? "
                        + "    OR " + Article.COL_EAN + " LIKE ? "
                        + "    OR " + Article.COL_IDARTICLE + " LIKE ?) "
                        + "  GROUP BY " + Article.COL_IDARTICLE
                        + "  ORDER BY " + Article.COL_DESCRIPCIO
                        + "  LIMIT 1000";
        String like = "%" + filtre + "%";
        Cursor cursor = db.rawQuery(sql, new String[]{like, like, like});

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            Article model = new Article();
            model.populate(cursor);
            list.add(model);
            cursor.moveToNext();
        }

        cursor.close();
        return list;
    }

    /**
     * Nothing is grouped, so an article marked 'S' on several code rows appears once per row.
     */
    public List<Article> listNous() {

        List<Article> list = new ArrayList<Article>();

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();

        String sql =
                "SELECT * FROM " + Article.TABLE_NAME + " "
                        + "WHERE (" + Article.COL_NOUEAN + " = 'S' "
                        + ") ";
        Cursor cursor = db.rawQuery(sql, null);

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            Article model = new Article();
            model.populate(cursor);
            list.add(model);
            cursor.moveToNext();
        }

        cursor.close();
        return list;
    }

    /**
     * Returns null when no row has this id. There is no ORDER BY, so which of the article's code
     * rows comes back is not fixed.
     */
    public Article findId(String id) {
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        String sql =
                "SELECT * FROM " + Article.TABLE_NAME + " "
                        + "WHERE " + Article.COL_IDARTICLE + " = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{id});
        cursor.moveToFirst();

        Article model = null;
        if (cursor.isAfterLast() == false) {
            model = new Article();
            model.populate(cursor);
        }
        cursor.close();
        return model;
    }


    /**
     * Exact lookup first. A 12-digit code that misses is retried with its EAN-13 check digit
     * appended. eanFinal records whichever code matched.
     */
    public Article findEan(String ean) {
        Article model=findEan1(ean);
        if(model!=null) model.setEanFinal(ean);
        if(model==null){
            // Example: "123456789012" misses, becomes "1234567890128" and is searched again. Codes
            // of any other shape return the null from the first search.
            if(ean.matches("\\d{12}")){
                String auxEan=Article.getEan13(ean);
                model=findEan1(auxEan);
                if(model!=null) model.setEanFinal(auxEan);
                return model;
            }
        }else{
            return model;
        }
        return model;
    }


    /**
     * Tries three searches in turn and returns the first hit, or null if all three miss. The first
     * is the exact code, the second the padded code among priority-1 rows, and the third the code
     * without its last character.
     */
    public Article findEan1(String ean) {
        Article model = null;

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        // Lower PRIORITAT wins. sync gives 1 to article ids, 2 to barcodes, 3 to ESDA_SERIEPARTIDA
        // values and 4 to PRAR_REFERENCIA values. Within a priority, the latest DATAALTA wins.
        String sql =
                "SELECT * FROM " + Article.TABLE_NAME + " "
                        + "WHERE " + Article.COL_EAN + " = ? "
                        + "ORDER BY " + Article.COL_PRIORITAT + " ASC, "
                        + Article.COL_DATAALTA + " DESC";
        Cursor cursor = db.rawQuery(sql, new String[]{ean});
        cursor.moveToFirst();
        if (cursor.isAfterLast() == false) {
            model = new Article();
            model.populate(cursor);
        }
        cursor.close();
        if (model != null) return model;


        sql =
                "SELECT * FROM " + Article.TABLE_NAME + " "
                        + "WHERE " + Article.COL_EAN + " = ?"
                        + " AND " + Article.COL_PRIORITAT + " = 1"
                        + " ORDER BY " + Article.COL_PRIORITAT + " ASC, "
                        + "          " + Article.COL_DATAALTA + " DESC";
        // The code as formatted by Params.pad, searched only among priority-1 rows, which the
        // syncs fill with article ids.
        cursor = db.rawQuery(sql, new String[]{Params.getInstance().pad(ean)});
        cursor.moveToFirst();
        if (cursor.isAfterLast() == false) {
            model = new Article();
            model.populate(cursor);
        }
        cursor.close();
        if (model != null) return model;


        sql =
                "SELECT * FROM " + Article.TABLE_NAME + " "
                        + "WHERE " + Article.COL_EAN + " = ?"
                        + " ORDER BY " + Article.COL_PRIORITAT + " ASC, "
                        + "          " + Article.COL_DATAALTA + " DESC";
        // Drops the last character, so a scanned "1234567890128" can match a stored
        // "123456789012". An empty ean throws here, since substring(0, -1) is out of range.
        cursor = db.rawQuery(sql, new String[]{ean.substring(0, ean.length() - 1)});
        cursor.moveToFirst();
        if (cursor.isAfterLast() == false) {
            model = new Article();
            model.populate(cursor);
        }
        cursor.close();
        return model;
    }


    /**
     * On any error the message is logged and swallowed; the transaction ends unmarked, so nothing
     * is written.
     */
    public void persist(Article model) {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();
            db.insertWithOnConflict(Article.TABLE_NAME,
                    null, model.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE
            );
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(ArticleDAO.class.getSimpleName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies to the article's row of this code, so its other codes stay. Errors are logged and
     * swallowed.
     */
    public void update(Article article) {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();
            // All columns are written, including IDARTICLE and EAN, which keep the same values
            // they were matched on.
            db.update(Article.TABLE_NAME,
                    article.getContentValues(),
                    Article.COL_IDARTICLE + "=? AND " + Article.COL_EAN + "=?",
                    new String[]{article.getIdArticle(), article.getEan()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(ArticleDAO.class.getSimpleName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Replaces the whole local table with rows from the remote ARTICLES schema. The local rows
     * change only if every row is inserted and the thread is not interrupted.
     */
    public void sync(MyBridge myBridge, Handler handler) {
        int progress = 0;
        Integer max = 0;
        boolean s;

        String baixa = "";
        // Unless isIncloureArticlesBaixa is set, every branch of both remote queries gets this
        // condition, so the count and the data stay in step.
        if (!Params.getInstance().isIncloureArticlesBaixa()) {
            baixa = " AND ISNULL(ARTI_DATABAIXA)"; //para no sincronizar artículos de baja
        }

        if (handler != null) {
            // Lets the receiver label the PROGRESS messages that follow.
            Sync.sendMessage(handler, Sync.NAME, Article.TABLE_NAME);
        }

        //COUNT
        try {


            // Its four branches mirror the data query, so the total equals the rows read later.
            // The third branch yields 1 per group because the data query groups ESTOCSDATA by
            // article and ESDA_SERIEPARTIDA the same way.
            s = myBridge.query(" SELECT SUM(TOTAL1) count "
                    + " FROM ( "
                    + " SELECT COUNT(ARTI_ARTICLE) AS TOTAL1 "
                    + " FROM ARTICLES "
                    + " WHERE 1=1"
                    + baixa
                    + " UNION ALL "
                    + " SELECT COUNT(ARTI_ARTICLE) AS TOTAL1 "
                    + " FROM CODISBARRES "
                    + "   LEFT JOIN ARTICLES ON COBA_CODI = ARTI_ARTICLE "
                    + " WHERE COBA_TIPUS = 'A'"
                    + baixa
                    + " UNION ALL "
                    + " SELECT 1 AS TOTAL1 "
                    + " FROM ESTOCSDATA "
                    + "   LEFT JOIN ARTICLES ON ARTI_ARTICLE = ESDA_ARTICLE "
                    + "  WHERE ARTI_CONTROLESTOC='S' AND ESDA_SERIEPARTIDA <> ''"
                    + baixa
                    + " GROUP BY ESDA_ARTICLE, ESDA_SERIEPARTIDA "
                    + " UNION ALL "
                    + " SELECT COUNT(PRAR_REFERENCIA) AS TOTAL1 "
                    + "   FROM PROVEIDORSARTICLES "
                    + "   LEFT JOIN ARTICLES ON PRAR_ARTICLE = ARTI_ARTICLE"
                    + " WHERE PRAR_ARTICLE<>''"
                    + baixa
                    + " ) AS TOTALS");


            // If the count query fails, max stays 0; the data load still runs, but no percent is
            // sent.
            if (s) {
                try {

                    JSONObject o = myBridge.next();
                    if (o != null) {
                        Integer total = MyBridge.getInt(o, "count");
                        if (total != null) max = total;
                    }

                } catch (Exception e) {
                    // A failure while reading the count ends the sync before the local table is
                    // touched.
                    Sync.sendMessage(handler, Sync.ERROR, e.getMessage());
                    Log.e(ArticleDAO.class.getSimpleName(), e.getMessage());
                    return;
                }
            }

            //Llegir dades
            s = myBridge.query("SELECT ARTI_ARTICLE AS CODIBUSCAR,"
                    + " 1 AS PRIORITAT, NOW() AS DATAALTA,"
                    + " ARTI_ARTICLE, ARTI_DESCRIPCIO, ARTI_MESURA "
                    + " FROM ARTICLES "
                    + " WHERE 1=1"
                    + baixa
                    + " UNION ALL "
                    + "SELECT COBA_EAN AS CODIBUSCAR, "
                    + " 2 AS PRIORITAT, "
                    + " COBA_DATAALTA AS DATAALTA, "
                    + " ARTI_ARTICLE, ARTI_DESCRIPCIO, ARTI_MESURA "
                    + " FROM CODISBARRES "
                    + "   LEFT JOIN ARTICLES ON COBA_CODI = ARTI_ARTICLE "
                    + " WHERE COBA_TIPUS = 'A'"
                    + baixa
                    + " UNION ALL "
                    + "SELECT ESDA_SERIEPARTIDA AS CODIBUSCAR, "
                    + " 3 AS PRIORITAT, "
                    + " NOW() AS DATAALTA, "
                    + " ARTI_ARTICLE, ARTI_DESCRIPCIO, ARTI_MESURA "
                    + " FROM ESTOCSDATA"
                    + "   LEFT JOIN ARTICLES ON ARTI_ARTICLE = ESDA_ARTICLE"

                    + " WHERE ARTI_CONTROLESTOC='S' AND ESDA_SERIEPARTIDA <> ''"
                    + baixa
                    + " GROUP BY ESDA_ARTICLE,ESDA_SERIEPARTIDA "
                    + " UNION ALL "
                    + "SELECT PRAR_REFERENCIA AS CODIBUSCAR, "
                    + " 4 AS PRIORITAT,"
                    + "PRAR_SUSTITUCIO AS DATAALTA,"
                    + " ARTI_ARTICLE, ARTI_DESCRIPCIO, ARTI_MESURA "
                    + " FROM PROVEIDORSARTICLES "
                    + "   LEFT JOIN ARTICLES ON PRAR_ARTICLE = ARTI_ARTICLE"
                    + " WHERE PRAR_ARTICLE<>''"
                    + baixa
                    + " ORDER BY PRIORITAT ASC,DATAALTA DESC");


            // s now reports the data query. Its four branches give PRIORITAT 1 to the article id,
            // 2 to type-'A' COBA_EAN codes, 3 to ESDA_SERIEPARTIDA values of articles with
            // ARTI_CONTROLESTOC 'S', and 4 to PRAR_REFERENCIA values. findEan1 relies on this
            // ranking. If the query fails, the local table is left as it was and no ERROR is sent.
            if (s) {
                SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
                try {
                    db.beginTransactionNonExclusive();
                    // The delete is part of the transaction: if an insert fails, the old rows stay.
                    db.delete(Article.TABLE_NAME, null, null);

                    // Rows are streamed one at a time; next() returning null marks the end.
                    JSONObject o = myBridge.next();
                    // On interrupt the loop stops, and the transaction rolls back to the old rows.
                    while (o != null && Thread.currentThread().isInterrupted() == false) {

                        Article model = new Article();
                        model.populate(o);

                        // insertOrThrow is used rather than insert, so a failed row reaches the
                        // catch instead of being skipped.
                        db.insertOrThrow(Article.TABLE_NAME, null, model.getContentValues());
                        o = myBridge.next();

                        progress++;
                        // Percent of the counted total: 250 rows of 1000 gives 25. With max 0 there
                        // is no percent to give.
                        if (max > 0) Sync.sendMessage(handler, Sync.PROGRESS, (progress * 100) / max);
                    }

                    if (!Thread.currentThread().isInterrupted()) db.setTransactionSuccessful();
                } catch (Exception e) {
                    // Once the ERROR is sent, endTransaction below rolls back both the delete and
                    // the inserts.
                    Sync.sendMessage(handler, Sync.ERROR, e.getMessage());
                    Log.e(ArticleDAO.class.getSimpleName(), e.getMessage());
                } finally {
                    db.endTransaction();
                    // Runs after endTransaction, so the database is not closed with a transaction
                    // still open.
                    db.close();
                }
            }
        } catch (Exception e) {
            // Catches exceptions from the remote queries themselves, which leave the local table
            // unchanged.
            Sync.sendMessage(handler, Sync.ERROR, e.getMessage());
            Log.e(ArticleDAO.class.getSimpleName(), e.getMessage());
        }
    }


    /**
     * Same steps as sync, against a different remote schema. It takes only articles on
     * DETALLINVENTARI lines of INVENTARI rows with INVE_ESTAT 'F'. Each gives a priority-1 row for
     * ARTICLE and a priority-2 row for a non-blank CODI_BARRES. No isIncloureArticlesBaixa
     * condition is added, and ARTI_MESURA is not selected. Neither query uses DISTINCT, so an
     * article on several such inventory lines yields repeated rows.
     */
    public void syncNautica(MyBridge myBridge, Handler handler) {
        int progress = 0;
        Integer max = 0;
        boolean s;


        if (handler != null) {
            Sync.sendMessage(handler, Sync.NAME, Article.TABLE_NAME);
        }

        //COUNT
        try {
            // Wraps the same two branches as the data query, so the total matches the rows
            // streamed.
            s = myBridge.query(" SELECT COUNT(*) AS count FROM ( "
                    + "   SELECT ARTICLE AS CODIBUSCAR "
                    + "   FROM INVENTARI, DETALLINVENTARI, ARTICLES"
                    + "   WHERE INVE_ESTAT='F' "
                    + "     AND DINV_INVENTARI=INVE_INVENTARI "
                    + "     AND ARTICLE=DINV_ARTICLE "
                    + "   UNION ALL "
                    + "  SELECT CODI_BARRES AS CODIBUSCAR "
                    + "    FROM INVENTARI, DETALLINVENTARI, ARTICLES"
                    + "   WHERE INVE_ESTAT='F' "
                    + "     AND DINV_INVENTARI=INVE_INVENTARI "
                    + "     AND ARTICLE=DINV_ARTICLE "
                    + "        AND CODI_BARRES IS NOT NULL "
                    + "     AND TRIM(CODI_BARRES)<>''"
                    + " ) AS TOTALS");

            if (s) {
                try {

                    JSONObject o = myBridge.next();
                    if (o != null) {
                        Integer total = MyBridge.getInt(o, "count");
                        if (total != null) max = total;
                    }

                } catch (Exception e) {
                    // As in sync, a failure here returns before the local table is touched.
                    Sync.sendMessage(handler, Sync.ERROR, e.getMessage());
                    Log.e(ArticleDAO.class.getSimpleName(), e.getMessage());
                    return;
                }
            }

            //Llegir dades
            s = myBridge.query("   SELECT ARTICLE AS CODIBUSCAR, "
                    + "         1 AS PRIORITAT, "
                    + "         NOW() AS DATAALTA, "
                    + "         ARTICLE AS ARTI_ARTICLE, "
                    + "         DESCRIPCIO AS ARTI_DESCRIPCIO"
                    + "   FROM INVENTARI, DETALLINVENTARI, ARTICLES"
                    + "   WHERE INVE_ESTAT='F' "
                    + "     AND DINV_INVENTARI=INVE_INVENTARI "
                    + "     AND ARTICLE=DINV_ARTICLE "
                    + "   UNION ALL "
                    + "  SELECT CODI_BARRES AS CODIBUSCAR, "
                    + "         2 AS PRIORITAT, "
                    + "         NOW() AS DATAALTA, "
                    + "         ARTICLE AS ARTI_ARTICLE, "
                    + "         DESCRIPCIO AS ARTI_DESCRIPCIO"
                    + "   FROM INVENTARI, DETALLINVENTARI, ARTICLES"
                    + "   WHERE INVE_ESTAT='F' "
                    + "     AND DINV_INVENTARI=INVE_INVENTARI "
                    + "     AND ARTICLE=DINV_ARTICLE "
                    + "        AND CODI_BARRES IS NOT NULL "
                    + "     AND TRIM(CODI_BARRES)<>''");


            // If the data query fails, the local rows are kept and no ERROR is sent.
            if (s) {
                SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
                try {
                    db.beginTransactionNonExclusive();
                    // As in sync, the delete is part of the transaction.
                    db.delete(Article.TABLE_NAME, null, null);

                    JSONObject o = myBridge.next();
                    while (o != null && Thread.currentThread().isInterrupted() == false) {

                        Article model = new Article();
                        model.populate(o);

                        // A failed insert throws to the catch, and the whole replacement rolls
                        // back.
                        db.insertOrThrow(Article.TABLE_NAME, null, model.getContentValues());
                        o = myBridge.next();

                        progress++;
                        // Same percent rule as sync.
                        if (max > 0) Sync.sendMessage(handler, Sync.PROGRESS, (progress * 100) / max);
                    }

                    // Left unmarked on interrupt, so endTransaction restores the old rows.
                    if (!Thread.currentThread().isInterrupted()) db.setTransactionSuccessful();
                } catch (Exception e) {
                    Sync.sendMessage(handler, Sync.ERROR, e.getMessage());
                    Log.e(ArticleDAO.class.getSimpleName(), e.getMessage());
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        } catch (Exception e) {
            // Catches exceptions from the remote queries, which leave the local table unchanged.
            Sync.sendMessage(handler, Sync.ERROR, e.getMessage());
            Log.e(ArticleDAO.class.getSimpleName(), e.getMessage());
        }
    }

}
