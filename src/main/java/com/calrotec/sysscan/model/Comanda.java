/*
 * Keeps one shared in-memory list of order lines loaded from the local LINIESCOMANDES table and
 * sends each line to the remote database as an INSERT into LECTURESSYSSCAN. The columns sent and
 * the code value depend on whether Params reports the mode "SysGest". Local cleanup is all or
 * nothing: only when every line is accepted are the list and the table emptied and the shipment
 * counter in Params advanced. syncNousEans separately uploads articles flagged as new barcodes
 * into CODISBARRES and clears each flag once its insert succeeds.
 */
package com.calrotec.sysscan.model;

import android.os.Handler;
import android.util.Log;

import com.calrotec.sysscan.etc.DbHelper;
import com.calrotec.sysscan.etc.MyBridge;
import com.calrotec.sysscan.etc.Params;
import com.calrotec.sysscan.etc.Sync;

import java.util.ArrayList;
import java.util.List;

public class Comanda {
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static Comanda instance = null;
    /**
     * getList hands out this same list, so a caller's changes alter what sync sends.
     */
    private final List<LiniaComanda> list = new ArrayList<>();

    public static Comanda getInstance() {
        if (instance == null) {
            instance = new Comanda();
        }
        return instance;
    }

    public List<LiniaComanda> getList() {
        return list;
    }

    public void clear() {
        list.clear();
    }

    public void load() {
        DbHelper.getInstance().getReadableDatabase();
        LiniaComandaDAO liniaComandaDAO = new LiniaComandaDAO();

        // Clearing first makes load replace the contents rather than append, so calling it twice
        // does not duplicate lines.
        list.clear();
        list.addAll(liniaComandaDAO.list());
    }

    public void sync(MyBridge bridge, Handler handler) {
        String sql;
        // total is fixed before the loop and is only used inside it, so an empty list never
        // reaches the division below.
        int j = 0, total = list.size();
        boolean noErrors = true;

        Sync.sendMessage(handler, Sync.NAME, "COMANDES");

        for (LiniaComanda linia : list) {
            // An interruption counts as a failure, so the lines and the local table are kept for a
            // later sync.
            if (Thread.currentThread().isInterrupted()) {
                noErrors = false;
                break;
            }

            sql = "INSERT INTO LECTURESSYSSCAN  (" +
                    "   LESY_PISTOLA," +
                    "   LESY_ENVIAMENT, " +
                    "  LESY_CODI, ";
            // Outside SysGest mode the statement has four columns and in SysGest mode it has
            // eleven. The VALUES part below must follow this same column order.
            if (!Params.getInstance().getMode().equals("SysGest")) {
                sql += "  LESY_QUANTITAT  ";
            } else {
                sql += "  LESY_QUANTITAT, ";
                sql += "  LESY_TEMPERATURA, ";
                sql += "  LESY_PES, ";
                sql += "  LESY_PESORI, ";
                sql += "  LESY_SERIEPARTIDA, ";
                sql += "  LESY_ESTATPRODUCTE, ";
                sql += "  LESY_DATAMATANCA, ";
                sql += "  LESY_CADUCITAT ";
            }
            sql += ") ";

            sql += " VALUES ('";
            // The tablet id is quoted and escaped. The shipment number is appended unquoted as a
            // numeric value.
            sql += MyBridge.esc(Params.getInstance().getIdTablet()) + "',";
            sql += Params.getInstance().getEnviament() + ",'";
            // SysGest mode sends the scanned EAN as LESY_CODI. Other modes send the article id, so
            // those modes need getArticle() to be non-null.
            if (Params.getInstance().getMode().equals("SysGest")) {
                sql += MyBridge.esc(linia.getEan()) + "',";
            } else {
                sql += MyBridge.esc(linia.getArticle().getIdArticle()) + "',";
            }
            if (!Params.getInstance().getMode().equals("SysGest")) {
                sql += linia.getQuantitat() + " )";
            } else {
                sql += linia.getQuantitat() + ",";
                sql += linia.getTemperatura() + ",";
                // pes goes in unquoted, while the label weight is quoted and lands in LESY_PESORI.
                sql += linia.getPes() + ",'";
                sql += linia.getPesEtiqueta() + "','";
                sql += MyBridge.esc(linia.getLot()) + "',";
                sql += linia.getIdEstat() + ",'";
                // Both dates go from day/month/year to year-month-day through convertDate. A null
                // or empty date is sent as ''.
                sql += MyBridge.esc(convertDate(linia.getDataFabricacio())) + "','";
                sql += MyBridge.esc(convertDate(linia.getCaducitat())) + "')";
            }

            try {
                // A rejected or failing line does not stop the loop; later lines are still sent,
                // but noErrors stays false.
                if (!bridge.update(sql)) {
                    noErrors = false;
                    Sync.sendMessage(handler, Sync.ERROR, "Error transferint comanda");
                    Log.e("ComandaDAO", "Error transferint comanda");
                } else {
                    j++;
                    // Progress counts only accepted lines. For example, 3 accepted out of 8 gives
                    // (3*100)/8 = 37 by integer division.
                    Sync.sendMessage(handler, Sync.PROGRESS, (j * 100) / total);
                }
            } catch (Exception e) {
                noErrors = false;
                Sync.sendMessage(handler, Sync.ERROR, e.getMessage());
                Log.e("ComandaDAO", e.getMessage());
            }
        }
        // The list, the LINIESCOMANDES rows and the shipment counter change only if no line failed
        // and the loop was not interrupted.
        if (noErrors) {
            list.clear();
            DbHelper.getInstance().getWritableDatabase().delete("LINIESCOMANDES", null, null);
            Params.getInstance().incEnviament();
        }
    }

    /**
     * Sends no handler messages. Failures are only logged, and the loop moves on to the next
     * article.
     */
    public void syncNousEans(MyBridge bridge) {
        String sql;
        ArticleDAO articleDAO = new ArticleDAO();

        List<Article> listNous = articleDAO.listNous();
        for (Article article : listNous) {
            // Only articles whose nouEan is exactly "S" are uploaded.
            if (!article.getNouEan().equals("S"))
                continue;

            if (Thread.currentThread().isInterrupted())
                break;

            sql = "INSERT INTO CODISBARRES " +
                    " (COBA_TIPUS, COBA_CODI, COBA_EAN, COBA_MESURA, COBA_DATAALTA, COBA_QUANTITAT) " +
                    " VALUES ('A','" + MyBridge.esc(article.getIdArticle()) + "','";
            sql += MyBridge.esc(article.getEan()) + "','";
            sql += article.getMesura() + "',";
            // The remote server's NOW() supplies the creation date, and the quantity is always 1.
            sql += "NOW(), 1)";

            try {
                if (!bridge.update(sql)) {
                    Log.e("ComandaDAO", "Error transferint codi de barres");
                } else {
                    // The flag is reset and saved locally only after the remote insert succeeds,
                    // so a failed article stays "S" and is retried on the next call.
                    article.setNouEan("N");
                    articleDAO.update(article);
                }
            } catch (Exception e) {
                Log.e("ComandaDAO", e.getMessage());
            }
        }
    }

    /**
     * Splits on "/" and reverses the three parts, so "a/b/c" becomes "c-b-a". Null or empty input
     * returns "".
     */
    public String convertDate(String date) {
        if (date == null || date.isEmpty()) return "";

        String[] dates = date.split("/");
        return dates[2] + "-" + dates[1] + "-" + dates[0];
    }

}
