/*
 * Runs an order-entry screen. A code reaches entrarCodi either by being typed into the field and
 * ended with Enter, or through a barcode broadcast. When esAulet is set, entrarCodi first splits
 * GS1-128 application identifiers with splitEan128, then looks the article up by EAN. A found
 * article becomes an order line through addEAN; an unknown code beeps and, when the parameters
 * allow it, offers to link the code to an article. Lines live in the Comanda singleton, which the
 * list adapter reads directly, so every change to that list is followed by notifyDataSetChanged.
 * Edits, merges, deletes and clears are written through LiniaComandaDAO. The broadcast receiver is
 * registered in onResume and unregistered in onPause.
 */
package com.calrotec.sysscan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrotec.sysscan.etc.BarcodeDataReceiver;
import com.calrotec.sysscan.etc.Params;
import com.calrotec.sysscan.model.Article;
import com.calrotec.sysscan.model.ArticleDAO;
import com.calrotec.sysscan.model.Comanda;
import com.calrotec.sysscan.model.LiniaComanda;
import com.calrotec.sysscan.model.LiniaComandaDAO;
import com.calrotec.sysscan.model.SysParams;
import com.calrotec.sysscan.model.SysParamsDAO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class ComandaFragment extends Fragment implements BarcodeDataReceiver.BarcodeListener {

    EditText etCodi;
    ListView comandaList;
    private ListAdapter adapter;
    /**
     * Created once in onCreate with this fragment as listener. It is registered only between
     * onResume and onPause, so broadcasts sent while the fragment is paused are not handled.
     */
    private BarcodeDataReceiver barcodeReceiver;
    private IntentFilter intentFilter;
    // Variable per saber si estem a l'aulet
    Boolean esAulet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here rather than in onResume so the same receiver object is registered and later
        // unregistered; unregisterReceiver needs that same object.
        barcodeReceiver = new BarcodeDataReceiver(this);
        intentFilter = new IntentFilter(BarcodeDataReceiver.ACTION_RECEIVE_BARCODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_comanda, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // esAulet becomes true only when saved parameters exist and their flag is true. A missing
        // record or a null flag leaves GS1-128 parsing off.
        SysParams sysParams = new SysParamsDAO().read();
        if(sysParams!=null) {
            if (sysParams.getEsAulet() != null) {
                if (sysParams.getEsAulet())
                    esAulet = true;
            }
        }

        this.etCodi = view.findViewById(R.id.etCodi);

        adapter = new ListAdapter(getActivity());

        this.comandaList = view.findViewById(R.id.comanda_list);
        this.comandaList.setAdapter(this.adapter);
        this.comandaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes the Comanda list directly, matching the adapter. The dialog
                // edits l in place, so OK only has to refresh the list and persist the same
                // object.
                LiniaComanda l = Comanda.getInstance().getList().get(position);

                    new EditDialog(getActivity(), l,
                            new EditDialog.myOnClickListener() {
                                @Override
                                public void onOKButtonClick() {
                                    adapter.notifyDataSetChanged();
                                    LiniaComandaDAO lDAO = new LiniaComandaDAO();
                                    lDAO.persist(l);
                                }

                                @Override
                                public void onCancelButtonClick() {
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onEsborrarButtonClick() {
                                    // Removes by the clicked position from the singleton list,
                                    // then deletes the same object's stored row.
                                    Comanda.getInstance().getList().remove(position);
                                    adapter.notifyDataSetChanged();
                                    LiniaComandaDAO lDAO = new LiniaComandaDAO();
                                    lDAO.delete(l);
                                }
                            }).show();
            }
        });

        adapter.notifyDataSetChanged();

        this.etCodi.requestFocus();
        this.etCodi.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                // Acts only on Enter key-down: CR and LF are stripped and the code is trimmed. An
                // empty code still returns true so the Enter is consumed. Every other key returns
                // false and reaches the field normally.
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                    if (keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                        String codi = etCodi.getText().toString().replaceAll("[\\r\\n]", "").trim();
                        if (!codi.isEmpty()) {
                            return entrarCodi(codi);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

    }


    /**
     * Returns true on every path, which onKey passes on to consume the Enter key. The field is
     * cleared and refocused whether or not the article was found.
     */
    private boolean entrarCodi(String codi) {
        BigDecimal quantitat = BigDecimal.ONE;
        BigDecimal pes = BigDecimal.ZERO;
        boolean es128 = false;
        String bestBefore = "";
        String productionDate= "";
        String lot = "";
        // Only codes of at least 16 characters are split, the minimum splitEan128 accepts. If
        // nothing parses, the code is looked up as entered and es128 stays false.
        if (esAulet && codi.length() >= 16) {
            Map<String, String> parsed = splitEan128(codi);
            if (!parsed.isEmpty()) {
                es128 = true;
                // EAN (01)
                if (parsed.containsKey("01")) codi = parsed.get("01");
                // Lot (10)
                if (parsed.containsKey("10")) lot = parsed.get("10");
                // Data producció (11)
                if (parsed.containsKey("11")) {
                    // Only six-character dates are reformatted through dateFromYYMMDD; values of
                    // any other length are kept as read.
                    productionDate = parsed.get("11");
                    if (productionDate != null && productionDate.length() == 6)
                        productionDate = dateFromYYMMDD(productionDate);
                }
                // Best before (15)
                if (parsed.containsKey("15")) {
                    bestBefore = parsed.get("15");
                    if (bestBefore != null && bestBefore.length() == 6)
                        bestBefore = dateFromYYMMDD(bestBefore);
                }
                // Pes net en kg (3102, 3103, 3104) -> format correcte
                if (parsed.containsKey("3102")) {
                    // Net weight in kilograms with 2, 3 or 4 implied decimals: 001250 gives 12.50
                    // under 3102, 1.250 under 3103 and 0.1250 under 3104. The checks run in that
                    // order, so when several are present the last one wins, and a non-numeric
                    // value sets the weight to zero.
                    String valor = parsed.get("3102");
                    if (valor != null && !valor.isEmpty()) {
                        try {
                            BigDecimal d = new BigDecimal(valor);
                            pes = d.divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
                        } catch (Exception e) {
                            pes = BigDecimal.ZERO;
                        }
                    }
                }
                if (parsed.containsKey("3103")) {
                    String valor = parsed.get("3103");
                    if (valor != null && !valor.isEmpty()) {
                        try {
                            BigDecimal d = new BigDecimal(valor);
                            pes = d.divide(new BigDecimal(1000), 3, RoundingMode.HALF_UP);
                        } catch (Exception e) {
                            pes = BigDecimal.ZERO;
                        }
                    }
                }
                if (parsed.containsKey("3104")) {
                    String valor = parsed.get("3104");
                    if (valor != null && !valor.isEmpty()) {
                        try {
                            BigDecimal d = new BigDecimal(valor);
                            pes = d.divide(new BigDecimal(10000), 4, RoundingMode.HALF_UP);
                        } catch (Exception e) {
                            pes = BigDecimal.ZERO;
                        }
                    }
                }
            }
        }

        ArticleDAO articleDAO = new ArticleDAO();

        // The code looked up is the AI 01 value when one was parsed, otherwise the code as
        // entered.
        Article a = articleDAO.findEan(codi);

        if (a == null) {
            // An unknown code plays a 500 ms error tone on the alarm stream. The generator is
            // released after the same delay, once the tone has ended.
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            toneGen.startTone(ToneGenerator.TONE_SUP_ERROR, 500); // 500 ms
            etCodi.postDelayed(toneGen::release, 500);
        }

        if (a != null) {
            // The line stores the article's final EAN when it has a non-empty one, otherwise the
            // scanned code.
            String eanPerAfegir = (a.getEanFinal() != null && !a.getEanFinal().isEmpty()) ? a.getEanFinal() : codi;
            addEAN(eanPerAfegir, a, quantitat, pes, bestBefore, productionDate, lot, es128);
        } else if (Params.getInstance().isNouEan() && Params.getInstance().getMode().equals("SysGest")) { // si en el mode sysGest es diu de preguntar si afegir l'ean a cap article
            // Reached only for an unknown code when new-EAN linking is on and the mode is SysGest.
            // A 12-digit code is first converted with Article.getEan13 before it is offered.
            String codi2 = codi;

            // canviar de ean12 a ean13
            if (codi2 != null && codi2.matches("\\d{12}")) codi2 = Article.getEan13(codi2);

            // Copied to a final local because the dialog listener captures it.
            String finalCodi = codi2;

            // Yes passes the code to setNouEan and calls goToConsulta, which requires the host
            // activity to be a MainActivity; No only closes the dialog.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // obrir el fragment de nouEan.
                            ((MainActivity) getActivity()).setNouEan(finalCodi);
                            ((MainActivity) getActivity()).goToConsulta();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // cancelar només tanca el diàleg.
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.aquest_codi_no_esta_associat_a_cap_article_el_vols_associar)
                    .setPositiveButton(R.string.si, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener)
                    .show();
        }

        this.etCodi.setText("");
        // Focus returns to the field after 500 ms so the next scan or typed code lands there.
        this.etCodi.postDelayed(new Runnable() {
            @Override
            public void run() {
                etCodi.requestFocus();
            }
        }, 500);
        return true;
    }

    /**
     * Consecutive plain scans of one article merge into one line. If the last line has the same
     * article id, its quantity is increased by q and updated in the database; for example, 2 plus
     * 1 gives 3. An empty list, a different article or any GS1-128 code adds a new line, so each
     * labelled item keeps its own weight, dates and lot.
     */
    public void addEAN(String ean, Article a, BigDecimal q, BigDecimal pes, String bestBefore, String productionDate, String lot, boolean es128) {

        if (!Comanda.getInstance().getList().isEmpty() && !es128) {
            // comprovar si l'ultim item de la llista és igual l'article escanejat
            LiniaComanda lc = Comanda.getInstance().getList().get(Comanda.getInstance().getList().size() - 1);
            if (lc.getArticle().getIdArticle().equals(a.getIdArticle())) {
                q = lc.getQuantitat().add(q);
                lc.setQuantitat(q);
                new LiniaComandaDAO().update(lc);
                adapter.notifyDataSetChanged();
                comandaList.setSelection(comandaList.getCount() - 1);
                return;
            }
        }

        // Appended at the end, so the new line is always the last row. The weight is passed in two
        // argument positions, and the remaining numeric arguments start at zero.
        Comanda.getInstance().getList().add(
                new LiniaComanda(ean,
                        a,
                        q,
                        pes,
                        pes,
                        BigDecimal.ZERO,
                        0,
                        bestBefore,
                        productionDate,
                        lot,
                        es128)
        );

        adapter.notifyDataSetChanged();

        // Posar línia seleccionada a la fi de la llista
        comandaList.setSelection(comandaList.getCount() - 1);

        Log.d("Num linies", "" + comandaList.getCount());

        // For a GS1-128 line, the new last row is clicked after 250 ms, which opens the EditDialog
        // through the item listener. The delay lets the list take in the preceding
        // notifyDataSetChanged first.
        if (es128) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Fer click a l'última línia
                    comandaList.performItemClick(
                            comandaList.getAdapter().getView(comandaList.getCount() - 1, null, null),
                            comandaList.getCount() - 1,
                            comandaList.getAdapter().getItemId(comandaList.getCount() - 1)
                    );
                }
            };

            // Esperar 250 ms
            comandaList.postDelayed(r, 250);
        }
    }

    /**
     * Empties the in-memory order and every stored line. The adapter refresh is needed because the
     * adapter reads the singleton directly.
     */
    public void clear() {
        Comanda.getInstance().clear();
        LiniaComandaDAO lDAO = new LiniaComandaDAO();
        lDAO.deleteAll();
        adapter.notifyDataSetChanged();
    }

    /**
     * The broadcast path strips CR and LF but, unlike the Enter path, does not trim spaces. Any
     * non-empty code is passed to entrarCodi, and its return value is ignored.
     */
    @Override
    public void onBarcodeScanned(String codi) {
        if (codi != null) {
            codi = codi.replaceAll("[\\r\\n]", "");
        }

        Log.d("BARCODE", "Codi rebut: " + codi);
        if (codi != null && !codi.isEmpty()) {
            entrarCodi(codi);
        } else {
            Log.w("BARCODE", "Codi rebut és null o buit.");
        }
    }

    /**
     * Reads the Comanda singleton on every call instead of holding a copy, so rows reflect the
     * current list once notifyDataSetChanged is called.
     */
    private static class ListAdapter extends BaseAdapter {

        private final Context context;

        ListAdapter(Context context) {
            this.context = context;

        }

        @Override
        public int getCount() {
            return Comanda.getInstance().getList().size();
        }

        @Override
        public LiniaComanda getItem(int i) {
            return Comanda.getInstance().getList().get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int i, View v, ViewGroup parent) {
            // Even rows get the first colour and odd rows the second; for example, row 3 uses
            // index 1. The colour is set on every call because a recycled view keeps the previous
            // row's background.
            int[] androidColors = {Color.parseColor("#D2E4FC"), Color.parseColor("#F0F0F0")};

            if (v == null) {
                v = LayoutInflater.from(context).inflate(R.layout.comanda_item, parent, false);
            }
            // Alternar el color de fons de cada fila segons la posició
            v.setBackgroundColor(androidColors[i % 2]);

            final LiniaComanda l = Comanda.getInstance().getList().get(i);

            TextView descripcio = v.findViewById(R.id.comanda_descripcioArticle);
            TextView ean = v.findViewById(R.id.comanda_EAN);
            TextView quantitat = v.findViewById(R.id.comanda_Quantitat);

            descripcio.setText(l.getArticle().getDescripcio());
            ean.setText(String.valueOf(l.getEan()));
            quantitat.setText(String.valueOf(l.getQuantitat()));

            return v;
        }
    }

    /**
     * Walks the string from the start, matching one listed application identifier at each position
     * and reading its value: 14 characters for 01, 6 for dates and weights, and up to a control
     * character or the end for lot 10. For example, 01 08412345678901 11 240131 10 ABC, written
     * without spaces, gives 01 to 08412345678901, 11 to 240131 and 10 to ABC.
     */
    public static Map<String, String> splitEan128(String ean) {
        Map<String, String> data = new HashMap<>();

        // Strings under 16 characters return an empty map, which entrarCodi treats as not GS1-128.
        if (ean.length() < 16) return data;

        String[] identifiers = {
                "01", "11", "15", "17", "10",
                "3102", "3103", "3104"
        };

        int i = 0;
        int len = ean.length();
        boolean parsed = true;
        // The loop ends at the end of the string, or at the first position where no listed
        // identifier matches, and returns the values read so far.
        while (i < len && parsed) {
            parsed = false; // Assumir que no hi haurà coincidència si no s'entra a dins
            for (String ai : identifiers) {
                int aiLen = ai.length();

                // Mirem si trobem l'AI en aquest moment
                if (ean.startsWith(ai, i)) {
                    parsed = true;
                    int valueStart = i + aiLen;

                    int valueLength = 0;
                    // És una variable? Cercar separador i calcular la seva longitud.
                    if (ai.equals("10")) {
                        // Llegim fins a un caràcter de control (p. ex. el separador GS)
                        for (int j = valueStart; j < len; j++) {
                            char c = ean.charAt(j);
                            if (c < 32) {
                                // The lot length counts characters from the value start up to the
                                // first control character (code below 32), such as the GS
                                // separator. With no separator, the value runs to the end.
                                valueLength = j - i - aiLen;
                                break;
                            }
                        }
                        // Si no hi ha separador, agafa la resta
                        if (valueLength == 0) valueLength = len - i - aiLen;
                    } else {
                        // Longitud fixa segons l'AI
                        switch (ai) {
                            case "01": valueLength = 14; break;
                            case "15":
                            case "17":
                            case "11":
                            case "3102":
                            case "3103":
                            case "3104": valueLength = 6; break;
                            default: valueLength = 0; break; // No sabem la seva longitud i, per tant, no podem seguir desxifrant
                        }
                        if (valueLength == 0) return data;
                    }

                    // A fixed-length value cut short by the end of the string ends parsing and
                    // keeps the earlier fields. For example, 01 with 14 digits followed by 11 and
                    // only 4 digits returns just 01.
                    if (valueStart + valueLength > len) return data;

                    String value = ean.substring(valueStart, valueStart + valueLength);
                    data.put(ai, value);

                    // Advances past the identifier and its value, and also past one
                    // control-character separator, so the next identifier is matched right after
                    // it.
                    i += aiLen + valueLength;
                    // El separador que tanca un camp variable no és part del següent
                    if (i < len && ean.charAt(i) < 32) i++;
                    // Leaves the identifier loop after a match, so matching restarts from the
                    // first identifier at the new position.
                    break; // Break per al FOR
                }
            }
        }

        return data;
    }

    /**
     * Reorders YYMMDD into DD/MM/YYYY with the century fixed at 20; for example, 240131 gives
     * 31/01/2024.
     */
    private String dateFromYYMMDD(String yymmdd) {
        if (yymmdd.length() != 6) return yymmdd; // Validació simple
        String dd = yymmdd.substring(4, 6);
        String mm = yymmdd.substring(2, 4);
        String yyyy = "20" + yymmdd.substring(0, 2);
        return dd + "/" + mm + "/" + yyyy;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (barcodeReceiver != null) {
            Log.d("BARCODE", "Registrant el receiver manualment...");
            // From API 33 the receiver is registered with RECEIVER_EXPORTED so broadcasts from
            // other apps can reach it. Earlier levels use the overload without flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Log.d("BARCODE", "Utilitzant registerReceiver amb flags (API 33+)");
                if (getActivity() == null) {
                    Log.w("BARCODE", "getActivity() és null, no es pot registrar el receptor.");
                } else {
                    getActivity().registerReceiver(barcodeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                }
            } else {
                Log.d("BARCODE", "Utilitzant registerReceiver sense flags (< API 33)");
                if (getActivity() == null) {
                    Log.w("BARCODE", "getActivity() és null, no es pot registrar el receptor.");
                } else {
                    getActivity().registerReceiver(barcodeReceiver, intentFilter);
                }
            }
            Log.d("BARCODE", "onResume: BarcodeDataReceiver registrat (manualment).");
        }
        // Recupera la comanda desada si la llista és buida
        if (Comanda.getInstance().getList().isEmpty()) {
            // The saved order is loaded only when the in-memory list is empty, so lines already in
            // memory are not loaded a second time.
            Comanda.getInstance().load();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // DESREGISTRA SOLAMENT EL RECEIVER
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example after onResume found no activity. That case is logged
            // instead of crashing.
            getActivity().unregisterReceiver(barcodeReceiver);
            Log.d("MainActivity", "BarcodeDataReceiver desregistrat.");
        } catch (IllegalArgumentException e) {
            Log.w("MainActivity", "El receptor no estava registrat?", e);
        }
    }

}
