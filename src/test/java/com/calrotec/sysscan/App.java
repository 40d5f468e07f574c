/*
 * Sets up and drives the app for the Robolectric tests. The constructor resets the process-wide
 * singletons and reopens the database. Static helpers seed preferences, articles and system
 * parameters before start(), and the instance methods act on the started MainActivity. Every
 * gesture ends with idle(), so work already posted to the main looper has run before a test
 * asserts. Tasks posted with a delay still need idleFor, as the GS1 test in ComandaTest does.
 */
package com.calrotec.sysscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.calrotec.sysscan.etc.DbHelper;
import com.calrotec.sysscan.etc.Params;
import com.calrotec.sysscan.model.Article;
import com.calrotec.sysscan.model.ArticleDAO;
import com.calrotec.sysscan.model.Comanda;
import com.calrotec.sysscan.model.LiniaComanda;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as a test runs it: a fresh process (the app's singletons cleared, an empty database that
 * a test may fill before the start), MainActivity started, and the user's gestures.
 */
class App {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * The old helper is closed before its static field is cleared, so DbHelper.init opens the
     * database afresh. Within one test the rows already written remain, which is how a second App
     * models a restart.
     */
    App() {
        if (DbHelper.getInstance() != null)
            DbHelper.getInstance().close();
        // Nulling these statics keeps the next App from reusing the objects the previous activity
        // held.
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(Params.class, "parametres", null);
        ReflectionHelpers.setStaticField(Comanda.class, "instance", null);
        DbHelper.init(RuntimeEnvironment.getApplication());
    }

    App start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return this;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only Boolean and String values are handled; any other type fails the String cast with a
     * ClassCastException. commit writes synchronously, so an activity started afterwards sees the
     * value.
     */
    static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putString(key, (String) value);
        editor.commit();
    }

    /**
     * Each call persists one ARTICLES row. Seeding the same id with two EANs, as ComandaTest does,
     * gives one article known by two codes. Date and measure are the same for every seeded row.
     */
    static void article(String id, String descripcio, String ean, String prioritat) {
        Article a = new Article();
        a.setIdArticle(id);
        a.setDescripcio(descripcio);
        a.setEan(ean);
        a.setPrioritat(prioritat);
        a.setDataAlta("2026-01-01");
        a.setMesura(1);
        new ArticleDAO().persist(a);
    }

    /**
     * Writes the single SysParams row, ID 1. With zerosArticle 6, a typed own code "7" is looked
     * up as "000007" (see ComandaTest). Call it before start so the app reads these values.
     */
    static void sysParams(int zerosArticle, int esAulet) {
        ContentValues cv = new ContentValues();
        cv.put("ID", 1);
        cv.put("ZEROSARTICLE", zerosArticle);
        cv.put("ESAULET", esAulet);
        DbHelper.getInstance().getWritableDatabase().insert("SysParams", null, cv);
    }

    /**
     * Reads the Comanda singleton, so asserts check the model rather than the list view.
     */
    static List<LiniaComanda> lines() {
        return Comanda.getInstance().getList();
    }

    /**
     * Navigation tests compare the returned fragment by its type.
     */
    Object shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Types the text into the field and presses Enter. */
    void type(int field, String text) {
        EditText editText = activity.findViewById(field);
        editText.setText(text);
        // Only the key-down of Enter is sent; the screens under test act on that event.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    void type(String code) {
        type(R.id.etCodi, code);
    }

    /** Taps the row of the list. */
    void tap(int list, int position) {
        ListView listView = activity.findViewById(list);
        // performItemClick needs a row view. getView builds one with no convertView, and the click
        // carries the position.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, 0);
        idle();
    }

    /** Answers the last alert dialog with the button (DialogInterface.BUTTON_POSITIVE, ...). */
    static void answer(int button) {
        // Takes whichever dialog was shown last, so it answers the confirmation raised by the
        // latest gesture; with no dialog shown it fails on null.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    static void answerYes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }
}
