/*
 * Checks the article search screen. found() opens it, types a filter and counts the result rows,
 * and tapping a result adds that article to the order and returns to the order screen. The second
 * test follows an unknown code from the order screen through the search to its attachment to an
 * article, or to its dropping when declined.
 */
package com.calrotec.sysscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.calrotec.sysscan.etc.DbHelper;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsultaTest {

    private static App withArticles() {
        App app = new App();
        App.article("1", "Poma", "1", "1");
        App.article("1", "Poma", "8410000000011", "2");
        App.article("2", "Pera", "2", "1");
        return app.start();
    }

    private static int found(App app, String text) {
        app.activity.goToConsulta();
        App.idle();
        app.type(R.id.etBuscar, text);
        return ((ListView) app.activity.findViewById(R.id.consulta_list)).getAdapter().getCount();
    }

    @Test
    public void searchAndTapAddsLine() {
        App app = withArticles();
        // Poma has two codes, yet an empty search lists two rows, one for each article.
        assertEquals(2, found(app, ""));
        // Searching by a code lists its article, and the row shows the searched code rather than
        // the own code 1.
        assertEquals(1, found(app, "8410000000011"));
        ListView list = app.activity.findViewById(R.id.consulta_list);
        TextView codi = list.getAdapter().getView(0, null, list).findViewById(R.id.consulta_articleEan);
        assertEquals("8410000000011", codi.getText().toString());
        assertEquals(1, found(app, "Pera"));

        app.tap(R.id.consulta_list, 0);
        assertTrue(app.shown() instanceof ComandaFragment);
        assertEquals(1, App.lines().size());
        assertEquals("2", App.lines().get(0).getIdArticle());

        // Tapping Pera again merges into the same line, giving quantity 2, and the restarted App
        // still reads it.
        found(app, "Pera");
        app.tap(R.id.consulta_list, 0);
        assertEquals(1, App.lines().size());
        assertEquals(0, new BigDecimal(2).compareTo(App.lines().get(0).getQuantitat()));

        new App().start();
        assertEquals(0, new BigDecimal(2).compareTo(App.lines().get(0).getQuantitat()));
    }

    @Test
    public void unknownCodeIsAttachedToTheTappedArticle() {
        App app = withArticles();
        // This preference is what lets the unknown code below lead to the search screen once
        // confirmed.
        App.pref("pref_aplicacio_nou_ean", true);

        // No article has this code. The first yes opens the search, and the second, after the tap,
        // stores the completed 8410000000092 as a new code of Pera, marked NOUEAN S. Its check
        // digit is 2 because the weighted sum is 48.
        app.type("841000000009");
        App.answerYes();
        assertTrue(app.shown() instanceof ConsultaFragment);

        app.type(R.id.etBuscar, "Pera");
        app.tap(R.id.consulta_list, 0);
        App.answerYes();

        assertTrue(app.shown() instanceof ComandaFragment);
        assertEquals(1, App.lines().size());
        assertEquals("8410000000092", App.lines().get(0).getEan());
        assertEquals("2", App.lines().get(0).getIdArticle());
        Cursor c = DbHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT IDARTICLE, NOUEAN FROM ARTICLES WHERE EAN = ?", new String[]{"8410000000092"});
        assertTrue(c.moveToFirst());
        assertEquals("2", c.getString(0));
        assertEquals("S", c.getString(1));
        c.close();

        // declined: the code is dropped, a later tap adds the article as it is
        app.type("841000000010");
        App.answerYes();
        app.type(R.id.etBuscar, "Poma");
        app.tap(R.id.consulta_list, 0);
        // Declining returns to the order screen without adding a line, so the count is still 1.
        App.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app.shown() instanceof ComandaFragment);
        assertEquals(1, App.lines().size());
    }
}
