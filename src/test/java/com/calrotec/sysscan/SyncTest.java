/*
 * Runs the Sync screen against a live bridge and MariaDB, checks what lands on each side, and
 * checks the error path. server() opens a MyBridge connection, and sql() and serverRows() use it
 * to prepare and read server tables outside the app. localRows() reads the app's SQLite tables,
 * connected() stores the preferences the sync uses, and sync() ticks the two options, presses the
 * button and waits for it to come back. Rows are compared as space-joined strings, so a difference
 * in any column shows in the assert message.
 */
package com.calrotec.sysscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.Button;
import android.widget.CheckBox;

import com.calrotec.sysscan.etc.DbHelper;
import com.calrotec.sysscan.etc.MyBridge;
import com.calrotec.sysscan.etc.Params;
import com.calrotec.sysscan.model.Article;
import com.calrotec.sysscan.model.ArticleDAO;
import com.calrotec.sysscan.model.Comanda;
import com.calrotec.sysscan.model.EstatsProducteDAO;
import com.calrotec.sysscan.model.SysParams;
import com.calrotec.sysscan.model.SysParamsDAO;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sync as a user runs it, against the bridge stand-in and MariaDB that stubs/start.sh starts
 * (127.0.0.1:4407 and 127.0.0.1:7707).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private static MyBridge server(String db) {
        return new MyBridge("127.0.0.1", 4407, "127.0.0.1", 4407, "127.0.0.1", 7707, db, "sysscan", "sysscan");
    }

    private static void sql(String db, String... statements) {
        MyBridge bridge = server(db);
        // A failed statement fails the test with that statement as its message, which points to
        // the setup step that broke.
        for (String statement : statements)
            assertTrue(statement, bridge.update(statement));
        bridge.disconnect();
    }

    /** Each row of the server's query, its values joined by spaces. */
    private static List<String> serverRows(String db, String query) throws Exception {
        MyBridge bridge = server(db);
        assertTrue(query, bridge.query(query));
        List<String> rows = new ArrayList<>();
        // next() returns null after the last row. Values are joined in the order keys() yields
        // them, and the asserts expect that order to match the select list.
        for (JSONObject o = bridge.next(); o != null; o = bridge.next()) {
            StringBuilder row = new StringBuilder();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); )
                row.append(row.length() > 0 ? " " : "").append(MyBridge.getString(o, keys.next()));
            rows.add(row.toString());
        }
        bridge.disconnect();
        return rows;
    }

    private static List<String> localRows(String query) {
        List<String> rows = new ArrayList<>();
        Cursor c = DbHelper.getInstance().getReadableDatabase().rawQuery(query, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++)
                row.append(i > 0 ? " " : "").append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    /**
     * The tablet id T1 shows up on the server as LESY_PISTOLA. start() is left to the caller, so
     * articles can be seeded first.
     */
    private static App connected(String db, String mode) {
        App app = new App();
        App.pref("pref_servidor_host", "127.0.0.1");
        App.pref("pref_servidor_port", "4407");
        App.pref("pref_db_host", "127.0.0.1");
        App.pref("pref_db_port", "7707");
        App.pref("pref_db_nom", db);
        App.pref("pref_db_user", "sysscan");
        App.pref("pref_db_password", "sysscan");
        App.pref("pref_aplicacio_id_tablet", "T1");
        App.pref("pref_aplicacio_mode", mode);
        return app;
    }

    /** Ticks the boxes, presses Sync and waits for the end; returns the end dialog's text. */
    private static String sync(App app, boolean enviarComanda, boolean actualitzarArticles) throws InterruptedException {
        app.activity.findViewById(R.id.navigation_sync).performClick();
        App.idle();
        ((CheckBox) app.activity.findViewById(R.id.checkBoxEnviarComanda)).setChecked(enviarComanda);
        ((CheckBox) app.activity.findViewById(R.id.checkBoxActualitzarArticles)).setChecked(actualitzarArticles);
        Button button = app.activity.findViewById(R.id.buttonSync);
        button.performClick();
        // The button is disabled as soon as the press is handled, and its re-enabling marks the
        // end of the run. The loop waits up to 6000 rounds of 10 ms, about 60 s.
        assertTrue(!button.isEnabled());
        for (int i = 0; i < 6000 && !button.isEnabled(); i++) {
            Thread.sleep(10);
            App.idle();
        }
        assertTrue(button.isEnabled());
        // Each run ends with an alert dialog, whose message the tests compare to a string
        // resource.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void sendingTheOrderInsertsReadingsAndNewCodes() throws Exception {
        sql("PRIGEST", "DELETE FROM LECTURESSYSSCAN", "DELETE FROM CODISBARRES");
        App app = connected("PRIGEST", "SysGest");
        App.article("1", "Poma", "8410000000011", "2");
        App.article("2", "Pera", "4006381333931", "2");
        // A code with a quote and a hyphen checks that the value reaches the server unchanged.
        App.article("3", "Pinya", "D'OR-7", "4");
        Article nou = new Article();
        nou.setIdArticle("2");
        nou.setDescripcio("Pera");
        nou.setEan("8410000000092");
        nou.setMesura(1);
        // Pera gets an extra EAN flagged NOUEAN S, which is the code expected in CODISBARRES after
        // the send.
        nou.setNouEan("S");
        new ArticleDAO().persist(nou);
        app.start();
        app.type("8410000000011");
        app.type("8410000000011");
        app.type("4006381333931");
        // The order now has three lines: Poma at 2, Pera at 1 and Pinya at 1.
        app.type("D'OR-7");

        // a send interrupted before its end keeps the order
        Thread.currentThread().interrupt();
        // Thread.interrupted clears the flag the call saw, so the waits later in this test are not
        // cut short.
        Comanda.getInstance().sync(server("PRIGEST"), null);
        Thread.interrupted();
        assertEquals(3, App.lines().size());

        // Through the screen, only the order is sent; articles are not updated.
        assertEquals(app.activity.getString(R.string.final_syncronitzacio), sync(app, true, false));

        // Each line becomes one reading with tablet T1 and send number 0, its quantity at three
        // decimals, so Poma typed twice gives 2.000.
        assertEquals(Arrays.asList("T1 0 4006381333931 1.000", "T1 0 8410000000011 2.000", "T1 0 D'OR-7 1.000"), serverRows("PRIGEST",
                "SELECT LESY_PISTOLA, LESY_ENVIAMENT, LESY_CODI, LESY_QUANTITAT FROM LECTURESSYSSCAN ORDER BY LESY_CODI"));
        assertTrue(App.lines().isEmpty());
        assertTrue(localRows("SELECT * FROM LINIESCOMANDES").isEmpty());
        // The send number was 0 for the readings above and now reads 1.
        assertEquals("1", Params.getInstance().getEnviament());

        // Only the NOUEAN S code goes up, with type A, article 2, its EAN and measure 1.
        // Afterwards both of Pera's local codes read N.
        assertEquals(Arrays.asList("A 2 8410000000092 1"), serverRows("PRIGEST",
                "SELECT COBA_TIPUS, COBA_CODI, COBA_EAN, COBA_MESURA FROM CODISBARRES"));
        assertEquals(Arrays.asList("4006381333931 N", "8410000000092 N"),
                localRows("SELECT EAN, NOUEAN FROM ARTICLES WHERE IDARTICLE = '2' ORDER BY EAN"));
    }

    @Test
    public void updatingArticlesRebuildsThemFromFourSources() throws Exception {
        sql("PRIGEST", "DELETE FROM ARTICLES", "DELETE FROM CODISBARRES", "DELETE FROM ESTOCSDATA",
                "DELETE FROM PROVEIDORSARTICLES", "DELETE FROM ESTATSPRODUCTE",
                "DELETE FROM PARAMETRESPRIXANA", "DELETE FROM PARAMETRES",
                "INSERT INTO ARTICLES (ARTI_ARTICLE, ARTI_DESCRIPCIO, ARTI_MESURA, ARTI_CONTROLESTOC, ARTI_DATABAIXA)"
                        + " VALUES ('A1', 'Poma', 1, 'N', NULL), ('A2', 'Pera', 1, 'N', '2026-01-01'),"
                        + " ('A3', 'Llom', 2, 'S', NULL)",
                "INSERT INTO CODISBARRES (COBA_TIPUS, COBA_CODI, COBA_EAN, COBA_DATAALTA)"
                        + " VALUES ('A', 'A1', '8410000000011', NOW()), ('A', 'A2', '8410000000028', NOW()),"
                        + " ('B', 'A3', '8410000000035', NOW())",
                "INSERT INTO ESTOCSDATA VALUES ('A3', 'LOT42'), ('A1', 'LOT7')",
                "INSERT INTO PROVEIDORSARTICLES VALUES ('A1', 'REF-7', '2026-01-01')",
                "INSERT INTO ESTATSPRODUCTE VALUES (1, 'Fresc'), (2, 'Congelat')",
                "INSERT INTO PARAMETRESPRIXANA VALUES (1, 19)",
                "INSERT INTO PARAMETRES VALUES (1, 6)");
        App app = connected("PRIGEST", "SysGest");
        App.article("OLD", "Antic", "1234", "1");
        app.start();

        assertEquals(app.activity.getString(R.string.final_syncronitzacio), sync(app, false, true));

        // A2 is missing because its ARTI_DATABAIXA is set, and the seeded OLD article is gone. A1
        // and A3 each give an own-code row at priority 1, and A1's type A barcode gives a row at
        // 2, while A3's type B barcode gives none. A lot row at 3 comes only for A3, whose
        // ARTI_CONTROLESTOC is S, so A1's LOT7 is left out. A1's supplier reference gives a row at
        // 4.
        assertEquals(Arrays.asList("A1 A1 1 Poma", "A3 A3 1 Llom", "A1 8410000000011 2 Poma", "A3 LOT42 3 Llom",
                        "A1 REF-7 4 Poma"),
                localRows("SELECT IDARTICLE, EAN, PRIORITAT, DESCRIPCIO FROM ARTICLES ORDER BY PRIORITAT, IDARTICLE"));
        assertEquals("Congelat", new EstatsProducteDAO().list().get(0).getDescripcio());
        assertEquals(2, new EstatsProducteDAO().list().size());
        SysParams sysParams = new SysParamsDAO().read();
        assertEquals(Integer.valueOf(6), sysParams.getZerosArticle());
        assertTrue(sysParams.getEsAulet());
    }

    @Test
    public void updatingArticlesKeepsTheRowsThatTheCountMisses() throws Exception {
        // a barcode whose article is gone: the count finds no article, the data query gives its row
        sql("PRIGEST", "DELETE FROM ARTICLES", "DELETE FROM CODISBARRES", "DELETE FROM ESTOCSDATA",
                "DELETE FROM PROVEIDORSARTICLES",
                "INSERT INTO CODISBARRES (COBA_TIPUS, COBA_CODI, COBA_EAN, COBA_DATAALTA)"
                        + " VALUES ('A', 'A9', '8410000000097', NOW())");
        App app = connected("PRIGEST", "SysGest");
        App.article("OLD", "Antic", "1234", "1");
        app.start();

        assertEquals(app.activity.getString(R.string.final_syncronitzacio), sync(app, false, true));

        // This single row is the whole table: OLD is gone even though the server had no articles.
        assertEquals(Arrays.asList("8410000000097 2"), localRows("SELECT EAN, PRIORITAT FROM ARTICLES"));
    }

    @Test
    public void updatingArticlesInSysNauticaReadsFinishedInventories() throws Exception {
        // Only inventory 1, marked F, feeds articles, so N1 and N3 come in and N2 of inventory 2
        // does not. N3's code is a single space, so it gets only its own-code row.
        sql("NAUTICA", "DELETE FROM INVENTARI", "DELETE FROM DETALLINVENTARI", "DELETE FROM ARTICLES",
                "INSERT INTO INVENTARI VALUES (1, 'F'), (2, 'O')",
                "INSERT INTO DETALLINVENTARI VALUES (1, 'N1'), (1, 'N3'), (2, 'N2')",
                "INSERT INTO ARTICLES VALUES ('N1', 'Boia', '8470000000012'), ('N2', 'Corda', '8470000000029'),"
                        + " ('N3', 'Ancora', ' ')");
        App app = connected("NAUTICA", "SysNautica").start();

        assertEquals(app.activity.getString(R.string.final_syncronitzacio), sync(app, false, true));

        assertEquals(Arrays.asList("N1 N1 1", "N3 N3 1", "N1 8470000000012 2"),
                localRows("SELECT IDARTICLE, EAN, PRIORITAT FROM ARTICLES ORDER BY PRIORITAT, IDARTICLE"));
    }

    @Test
    public void noBridgeEndsWithConnectionError() throws Exception {
        App app = connected("PRIGEST", "SysGest").start();
        // Port 0 asks the system for a free port. Closing the socket at once leaves that port with
        // no listener, so the connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            App.pref("pref_servidor_port", String.valueOf(free.getLocalPort()));
        }
        assertEquals(app.activity.getString(R.string.error_connexio), sync(app, true, true));

        // a bridge that refuses the login, and the user goes to another tab before the end
        try (ServerSocket bridge = new ServerSocket(0)) {
            App.pref("pref_servidor_port", String.valueOf(bridge.getLocalPort()));
            // accept throws after 10 s, so a sync that never connects fails the test instead of
            // hanging it.
            bridge.setSoTimeout(10000);
            Button button = app.activity.findViewById(R.id.buttonSync);
            button.performClick();
            try (Socket client = bridge.accept()) {
                // Leaving the Sync tab before the reply checks that the end of the run still
                // re-enables the button and leaves the order screen in place.
                app.activity.goToComanda();
                App.idle();
                client.getOutputStream().write("123456\nERROR\n".getBytes());
                for (int i = 0; i < 6000 && !button.isEnabled(); i++) {
                    Thread.sleep(10);
                    App.idle();
                }
            }
            assertTrue(button.isEnabled());
            assertTrue(app.shown() instanceof ComandaFragment);
        }
    }
}
