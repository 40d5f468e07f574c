/*
 * Runs a data synchronisation on a background thread and reports its course through an Android
 * Handler. The thread builds a MyBridge from the Params connection settings and connects. It then
 * syncs the general parameters, then orders and new EANs if asked, then articles if asked. Last,
 * it sends END with a success or connection-error text. The DAO classes report through the shared
 * sendMessage helper, so one Handler receives NAME, PROGRESS, ERROR and END messages from every
 * step.
 */
package com.calrotec.sysscan.etc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrotec.sysscan.R;
import com.calrotec.sysscan.model.ArticleDAO;
import com.calrotec.sysscan.model.Comanda;
import com.calrotec.sysscan.model.EstatsProducteDAO;
import com.calrotec.sysscan.model.SysParamsDAO;

public class Sync {
    /**
     * Values put in Message.what: NAME carries a table name, PROGRESS an Integer percent, ERROR an
     * exception message, END a final text.
     */
    public static final int NAME = 0;
    public static final int PROGRESS = 1;
    public static final int ERROR = 2;
    public static final int END = 3;

    public static void sincronitzarDades(final Context context, final Handler handler, final boolean ordres, final boolean articles) {

        // The work runs on its own thread, so the call returns at once and results only arrive
        // through the handler.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Params p = Params.getInstance();

                MyBridge b = new MyBridge(
                        p.getServidorHost(), p.getServidorPort(),
                        p.getServidorHost(), p.getServidorPort(),
                        p.getDbHost(), p.getDbPort(), p.getDbNom(),
                        p.getDbUser(), p.getDbPassword()
                );
                if (b.connect()) {
                    //sincronitzar paràmetres generals
                    new SysParamsDAO().sync(b, handler);

                    //sincronitzar ordres
                    if (ordres) {
                        Comanda.getInstance().sync(b, handler);
                        Comanda.getInstance().syncNousEans(b);
                    }
                    //sincronitzar articles
                    if (articles) {
                        // Only the exact mode "SysGest" runs the full article sync plus product
                        // states; any other mode uses syncNautica.
                        if(Params.getInstance().getMode().equals("SysGest")) {
                            new ArticleDAO().sync(b, handler);
                            new EstatsProducteDAO().sync(b, handler);
                        } else {
                            new ArticleDAO().syncNautica(b, handler);
                        }
                    }


                    //final de la sincronització
                    sendMessage(handler, END,
                            context.getString(R.string.final_syncronitzacio));
                } else {
                    // END is sent on success and on connection failure alike; only the text in obj
                    // tells the two apart.
                    sendMessage(handler, END,
                            context.getString(R.string.error_connexio));
                }

                // Runs whether or not connect succeeded.
                b.disconnect();
            }
        };
        thread.start();
    }

    /**
     * With a null handler nothing is sent, so callers may pass null to run without feedback.
     */
    public static void sendMessage(Handler handler, int i, Object obj) {
        if (handler != null) {
            Message mes = new Message();
            mes.what = i;
            mes.obj = obj;
            handler.sendMessage(mes);
        }
    }

}
