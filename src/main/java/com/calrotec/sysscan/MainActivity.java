/*
 * Hosts the order, search and sync fragments under a bottom navigation bar and drives the hardware
 * scanner. Trigger keys F9 to F11 start a scan on press and stop it on release, and digit keys set
 * the quantity for the next read. Decoded codes reach MainHandler through HardwareControll's
 * static handler. The handler beeps, looks the code up with ArticleDAO, and adds the article to
 * the order fragment, or plays an alarm tone when no article matches. The fragments are created
 * once and swapped in by replace, so calls like setNouEan reach the same instance the tab shows.
 */
package com.calrotec.sysscan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.calrotec.sysscan.etc.DbHelper;
import com.calrotec.sysscan.etc.Params;
import com.calrotec.sysscan.model.Article;
import com.calrotec.sysscan.model.ArticleDAO;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

    private ComandaFragment comandaFragment;
    private HardwareControll hardwareControll;
    /**
     * Created in a field initializer on the UI thread, so scan messages are handled on that
     * thread.
     */
    public Handler mHandler = new MainHandler(this);
    private ConsultaFragment consultaFragment;
    private SyncFragment syncFragment;

    /**
     * Quantity for the next scanned article; digit keys change it, and each successful read puts
     * it back to 1.
     */
    private BigDecimal quantitat = BigDecimal.ONE;

    /**
     * Static, so it outlives a single activity instance; initBeepSound releases the previous pool
     * before building a new one.
     */
    private static SoundPool soundpool;
    private static HashMap<Integer, Integer> spMap;


    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Each tab reuses the fragment created in onCreate, and returning true marks the item
            // as selected.
            switch (item.getItemId()) {
                case R.id.navigation_comanda:
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, comandaFragment).commit();
                    return true;
                case R.id.navigation_consulta:
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, consultaFragment).commit();
                    return true;
                case R.id.navigation_sync:
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, syncFragment).commit();
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        comandaFragment = new ComandaFragment();
        consultaFragment = new ConsultaFragment();
        syncFragment = new SyncFragment();
        //Per defecte arrenquem en la pestanya de la comanda
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, comandaFragment).commit();
        DbHelper.init(this);
        Params.init(this);


        initBeepSound(); //Preparem el so del Bip

        // The handler is set before the scanner opens, so no result arrives while it is still null
        // and gets dropped.
        HardwareControll.m_handler = mHandler;
        hardwareControll = new HardwareControll(this);
        hardwareControll.Open();
    }

    @Override
    protected void onDestroy() {
        // Closes the scanner opened in onCreate before the activity goes away.
        hardwareControll.Close();
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //Quan cliquem sobre el menú esborrar
            case R.id.menu_main_esborrar:
                //Abans de fer res es mostrarà un dialeg
                new AlertDialog.Builder(this)
                        .setTitle(R.string.Esborrar_comanda)
                        .setMessage(R.string.segur)
                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            // Clearing runs only on Yes; No just dismisses the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                                //Esborrem la comanda
                                comandaFragment.clear();
                            }
                        })
                        // A null listener allows the button to dismiss the dialog and take no further action.
                        .setNegativeButton(R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                return true;
            case R.id.menu_main_preferencies:
                Intent intent = new Intent(this, ParametresActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Manejar evento de tecla hacia abajo (cuando se presiona)
        switch (keyCode)
        {
            // The scanner's trigger keys: the first press starts a scan, and repeats fall through to
            // the default handling. Their key-up stops it in onKeyUp.
            case KeyEvent.KEYCODE_F9:
            case KeyEvent.KEYCODE_F10:
            case KeyEvent.KEYCODE_F11:
                if (event.getRepeatCount() == 0) {
                    hardwareControll.scan_start();
                    return true;
                }
                break;
        }
        //Les tecles 1-9 indiquen la quantitat del proper article llegit
        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
            // Key codes 1 to 9 follow KEYCODE_0 in order, so pressing 4 gives 4. Zero lies outside
            // the range, so the quantity is never set to zero here, and the key still goes on to
            // the default handling.
            quantitat = new BigDecimal(keyCode - KeyEvent.KEYCODE_0);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_F9:
            case KeyEvent.KEYCODE_F10:
            case KeyEvent.KEYCODE_F11:
                hardwareControll.scan_stop();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * 初始化音频池
     */
    private void initBeepSound() {
        if (soundpool != null) soundpool.release(); // the one of an earlier instance of the activity
        // One stream at a time on the music stream. The id returned by load is kept under key 1
        // for playBeepSound.
        soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        spMap = new HashMap<Integer, Integer>();
        spMap.put(1, soundpool.load(this, R.raw.beep, 1));
    }

    /**
     * Static and holding the activity only weakly, so a pending message doesn't keep a destroyed
     * activity alive. Messages that arrive after the activity is collected are ignored.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<MainActivity> activityReference;

        MainHandler(MainActivity activity) {
            activityReference = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case HardwareControll.BARCODE_READ: {
                        // msg.obj is the String built in HardwareControll.onScanResults.
                        String code = msg.obj.toString();
                        playBeepSound();
                        ArticleDAO articleDAO = new ArticleDAO();

                        Article article = articleDAO.findEan(code);
                        if (article != null) {
                            String ean;
                            // An article with a non-empty getEanFinal goes into the order under
                            // that code; otherwise the scanned code is used.
                            if (article.getEanFinal() != null && !article.getEanFinal().isEmpty()) {
                                ean = article.getEanFinal();
                            } else {
                                ean = code;
                            }

                            // The quantity is passed before it is reset, so a digit typed before
                            // the scan applies to this one article only.
                            activity.comandaFragment.addEAN(ean, article, activity.quantitat,BigDecimal.ZERO, "", "","", false);
                            //Tornem a 1 la quantitat, en cas de que s'hagi escrit amb el teclat
                            activity.quantitat = BigDecimal.ONE;
                        } else {//EAN no trobat
                            // Alarm tone at volume 100 for 200 ms. The generator is released after
                            // the same 200 ms through a post on this handler.
                            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                            postDelayed(toneGenerator::release, 200);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * 播放beep音
     */
    private static void playBeepSound() {
        // Plays the sound loaded under key 1 at full left and right volume, priority 1, with no
        // loop and at normal rate.
        soundpool.play(spMap.get(1), 1, 1, 1, 0, 1);
    }

    /**
     * Selecting the tab through the navigation view runs its listener, which replaces the fragment
     * and keeps the bar's highlight in step.
     */
    public void goToComanda(){
        ((BottomNavigationView) findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_comanda);
    }

    public void goToConsulta(){
        ((BottomNavigationView) findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_consulta);
    }

    /**
     * Passes a barcode to the search fragment, where the next row tap offers to link it to the
     * chosen article.
     */
    public void setNouEan(String nouEan){ this.consultaFragment.setNouEan(nouEan); }
}
