package com.calrotec.sysscan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.calrotec.sysscan.etc.DbHelper;
import com.calrotec.sysscan.model.Article;
import com.calrotec.sysscan.model.ArticleDAO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as a test runs it: a fresh process (the app's singletons cleared), MainActivity started,
 * and the user's gestures.
 */
class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    App() {
        if (DbHelper.getInstance() != null)
            DbHelper.getInstance().close();
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(com.calrotec.sysscan.etc.Params.class, "parametres", null);
        ReflectionHelpers.setStaticField(com.calrotec.sysscan.model.Comanda.class, "instance", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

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

    /** Types the code into etCodi and presses Enter. */
    void type(String code) {
        EditText etCodi = activity.findViewById(R.id.etCodi);
        etCodi.setText(code);
        etCodi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }
}
