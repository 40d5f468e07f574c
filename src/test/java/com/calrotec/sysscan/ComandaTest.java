/*
 * Checks the order screen end to end. Codes that are typed or broadcast become order lines looked
 * up through ARTICLES, and a repeated code raises the quantity of its line. GS1 labels fill lot,
 * dates and weight, and the edit dialog changes, keeps or deletes a line. Each test seeds data
 * through App before start, then asserts on the Comanda lines and, where needed, on the
 * LINIESCOMANDES table or on a restarted App.
 */
package com.calrotec.sysscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calrotec.sysscan.etc.DbHelper;
import com.calrotec.sysscan.etc.Params;
import com.calrotec.sysscan.model.LiniaComanda;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ComandaTest {

    /**
     * Article 1 is stored under this code at priority 2, and under its own code "1" at priority 1.
     */
    private static final String POMA = "8410000000011";

    private static App withArticles() {
        App app = new App();
        App.article("1", "Poma", "1", "1");
        App.article("1", "Poma", POMA, "2");
        App.article("2", "Pera", "4006381333931", "2");
        return app.start();
    }

    private static int rows(String table) {
        return (int) android.database.DatabaseUtils.queryNumEntries(
                DbHelper.getInstance().getReadableDatabase(), table);
    }

    @Test
    public void enteringCodesAddsAndMergesLines() {
        App app = withArticles();

        // compareTo is used because BigDecimal.equals also compares scale, so 1 and 1.000 would
        // differ.
        app.type(POMA);
        assertEquals(1, App.lines().size());
        assertEquals(POMA, App.lines().get(0).getEan());
        assertEquals(0, BigDecimal.ONE.compareTo(App.lines().get(0).getQuantitat()));

        // The same code again merges into the existing line instead of adding a second one.
        app.type(POMA);
        assertEquals(1, App.lines().size());
        assertEquals(0, new BigDecimal(2).compareTo(App.lines().get(0).getQuantitat()));

        // 12 digits: found through the stored EAN-13, and stored as that
        app.type("400638133393");
        // The expected 1 is the EAN-13 check digit of the twelve typed digits. Weights 1 and 3
        // alternate from the left, the sum is 89, and 10 minus 9 gives 1.
        assertEquals(2, App.lines().size());
        assertEquals("4006381333931", App.lines().get(1).getEan());
        assertEquals("2", App.lines().get(1).getIdArticle());

        // a mistyped 12-character code and a blank entry add nothing
        app.type("LOT1234567-X");
        app.type("   ");
        assertEquals(2, App.lines().size());

        // with no zero count configured the own code stays as it is
        assertEquals("7", Params.getInstance().pad("7"));
    }

    @Test
    public void ownCodeIsPaddedAndATrailingCharacterDropped() {
        App app = new App();
        // A zero count of 6 means a typed own code is left-padded with zeros to six characters, so
        // "7" finds the article stored as 000007.
        App.sysParams(6, 0);
        App.article("000007", "Sal", "000007", "1");
        App.article("8", "Sucre", "5012345", "2");
        app.start();

        app.type("7");
        // 50123459 matches no code as typed; with its last character dropped it is 5012345, the
        // code of article 8.
        app.type("50123459");
        assertEquals(2, App.lines().size());
        assertEquals("000007", App.lines().get(0).getIdArticle());
        assertEquals("8", App.lines().get(1).getIdArticle());
    }

    @Test
    public void scannerBroadcastAddsLine() {
        App app = withArticles();
        // The code arrives in the DATA extra with a trailing CR LF, and the line is still added,
        // so those characters do not reach the lookup.
        app.activity.sendBroadcast(new Intent("com.android.serial.BARCODEPORT_RECEIVEDDATA_ACTION")
                .putExtra("DATA", POMA + "\r\n"));
        App.idle();
        assertEquals(1, App.lines().size());
        assertEquals("1", App.lines().get(0).getIdArticle());
    }

    @Test
    public void gs1LabelGivesNewLineAndOpensEditDialog() {
        App app = new App();
        // esAulet is 1 and there is no zero padding. The article is stored under the 14-digit GTIN
        // that the label's AI 01 carries.
        App.sysParams(0, 1);
        App.article("3", "Llom", "08410000000028", "2");
        app.start();
        app.type("08410000000028");

        // the lot, of variable length, ends at a group separator and more fields follow it
        app.type("010841000000002811260101" + "10LOT42\u001D" + "152603013103001250");
        // idleFor moves the looper clock 300 ms forward, so tasks posted with a delay up to then
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(2, App.lines().size());
        LiniaComanda l = App.lines().get(1);
        assertEquals("08410000000028", l.getEan());
        assertEquals("LOT42", l.getLot());
        assertEquals("01/01/2026", l.getDataFabricacio());
        assertEquals("01/03/2026", l.getCaducitat());
        assertEquals(0, new BigDecimal("1.250").compareTo(l.getPes()));
        assertTrue(l.getEan128());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof EditDialog && dialog.isShowing());
        assertEquals("1.250", ((EditText) dialog.findViewById(R.id.editDialogPes)).getText().toString());
    }

    /**
     * Tapping a row of the order list opens its edit dialog, which is then the latest dialog
     * shown.
     */
    private static Dialog edit(App app, int position) {
        app.tap(R.id.comanda_list, position);
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        App.idle();
    }

    @Test
    public void editDialogChangesKeepsOrDeletesLine() {
        App app = withArticles();
        app.type(POMA);
        app.type("4006381333931");

        Dialog dialog = edit(app, 0);
        click(dialog, R.id.editDialogMenys);
        EditText quantitat = dialog.findViewById(R.id.editDialogQuantitat);
        assertEquals("1", quantitat.getText().toString());
        click(dialog, R.id.editDialogMes);
        click(dialog, R.id.editDialogMes);
        click(dialog, R.id.editDialogMes);
        click(dialog, R.id.editDialogMenys);
        assertEquals("3", quantitat.getText().toString());
        // + and - start from a typed quantity
        quantitat.setText("7");
        click(dialog, R.id.editDialogMenys);
        assertEquals("6", quantitat.getText().toString());
        ((EditText) dialog.findViewById(R.id.editDialogTemperatura)).setText("-18");
        // OK writes both the quantity and the temperature back to the line and closes the dialog.
        click(dialog, R.id.editDialogOK);
        assertFalse(dialog.isShowing());
        assertEquals(0, new BigDecimal(6).compareTo(App.lines().get(0).getQuantitat()));
        assertEquals(0, new BigDecimal(-18).compareTo(App.lines().get(0).getTemperatura()));

        dialog = edit(app, 0);
        click(dialog, R.id.editDialogMes);
        // Cancel drops the pending plus, so the line keeps 6.
        click(dialog, R.id.editDialogCancel);
        assertFalse(dialog.isShowing());
        assertEquals(0, new BigDecimal(6).compareTo(App.lines().get(0).getQuantitat()));

        dialog = edit(app, 0);
        click(dialog, R.id.editDialogEsborrar);
        App.answerYes();
        assertFalse(dialog.isShowing());
        assertEquals(1, App.lines().size());
        assertEquals("2", App.lines().get(0).getIdArticle());
    }

    /**
     * stripTrailingZeros and toPlainString print 2.000 and 2 alike, so the text compares the same
     * across a restart.
     */
    private static String shownLines() {
        StringBuilder s = new StringBuilder();
        for (LiniaComanda l : App.lines())
            s.append(l.getEan()).append(' ').append(l.getArticle().getDescripcio()).append(' ')
                    .append(l.getQuantitat().stripTrailingZeros().toPlainString()).append('\n');
        return s.toString();
    }

    @Test
    public void orderSurvivesRestart() {
        App app = withArticles();
        app.type(POMA);
        app.type(POMA);
        app.type("4006381333931");
        app.type("1");
        Dialog dialog = edit(app, 1);
        click(dialog, R.id.editDialogMes);
        click(dialog, R.id.editDialogMes);
        click(dialog, R.id.editDialogOK);
        dialog = edit(app, 2);
        click(dialog, R.id.editDialogEsborrar);
        App.answerYes();
        String before = shownLines();
        assertEquals(POMA + " Poma 2\n4006381333931 Pera 3\n", before);

        // A second App reopens the same database file, so the lines come back from what was
        // stored.
        new App().start();
        assertEquals(before, shownLines());
    }

    @Test
    public void deletingTheOrderEmptiesItAndItsTable() {
        App app = withArticles();
        app.type(POMA);
        app.type("4006381333931");
        assertEquals(2, rows("LINIESCOMANDES"));

        // Deleting the whole order also asks first; yes clears both the in-memory lines and the
        // table rows.
        shadowOf(app.activity).clickMenuItem(R.id.menu_main_esborrar);
        App.answerYes();
        assertTrue(App.lines().isEmpty());
        assertEquals(0, rows("LINIESCOMANDES"));
    }
}
