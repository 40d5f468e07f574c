/*
 * Lets the user search articles and pick one to add to the current order, optionally linking a
 * pending barcode to it first. Pressing Enter in the search field loads matching articles from
 * ArticleDAO into a static list that the nested adapter reads for its rows. A tap on a row either
 * asks whether to attach the EAN given through setNouEan and then adds the article, or adds it
 * directly. Both paths end by switching back to the order tab through MainActivity. addEAN merges
 * into the order's last line when that line holds the same article.
 */
package com.calrotec.sysscan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrotec.sysscan.model.Article;
import com.calrotec.sysscan.model.ArticleDAO;
import com.calrotec.sysscan.model.Comanda;
import com.calrotec.sysscan.model.LiniaComanda;
import com.calrotec.sysscan.model.LiniaComandaDAO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ConsultaFragment extends Fragment {

    EditText etBuscar;
    ListView consultaList;
    /**
     * Static, so it is shared by every instance of this fragment and by the static adapter, and it
     * keeps the last search results when the view is rebuilt; it is empty until the first search.
     */
    private static List<Article> articles = new ArrayList<>();
    private ListAdapter adapter;
    /**
     * Barcode waiting to be linked to an article; null or empty means none is pending. It is
     * cleared after linking, when the user refuses, and when the view is destroyed.
     */
    private String nouEan;

    public ConsultaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consulta, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etBuscar = view.findViewById(R.id.etBuscar);
        adapter = new ConsultaFragment.ListAdapter(getActivity());

        consultaList = view.findViewById(R.id.consulta_list);
        consultaList.setAdapter(adapter);
        consultaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            //Amaguem el teclat
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                //Si hi ha un EAN pendent de associar...
                if(nouEan!=null && !nouEan.isEmpty()) {
                    // Asks before linking. Both answers return to the order, but only Yes adds the
                    // article.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.nou_codi_de_barres);
                    builder.setMessage(getString(R.string.vols_associar_el_nou_codi_de_barres_a_aquest_article));
                    builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Linking runs first so that getEan on the next line already returns
                            // the new code, which then becomes the barcode of the order line.
                            associarEan(articles.get(position)); //Associem l'EAN al producte
                            addEAN(articles.get(position).getEan(),articles.get(position),1); //Afegim el producte a la comanda
                            ((MainActivity) getActivity()).goToComanda(); //Tornem a la comanda
                        }
                    });
                    // Refusing drops the pending code and returns without adding the article to
                    // the order.
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setNouEan(""); //No volem associar l'EAN, l'esborrem
                            ((MainActivity) getActivity()).goToComanda(); //Tornem a la comanda
                        }
                    });
                    builder.show();
                }else {
                    //Si no hi ha EAN pendent de associar, l'afegim a la comanda
                    addEAN(articles.get(position).getEan(),articles.get(position),1); //Afegim el producte a la comanda
                    ((MainActivity) getActivity()).goToComanda(); //Tornem a la comanda
                }
            }
        });
        // Shows whatever the static list already holds, so earlier search results reappear when
        // the view is recreated.
        adapter.notifyDataSetChanged();

        //Per defecte es posa el focus en la cerca
        etBuscar.requestFocus();
        // Only an Enter key-down runs the search and consumes the event. Its key-up and every
        // other key return false, so normal typing still reaches the field.
        etBuscar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                        && (i == KeyEvent.KEYCODE_ENTER)) {
                    String valorBuscat = etBuscar.getText().toString();
                    // Replaces the list object itself rather than its contents. The adapter reads
                    // the static field on every call, so notifyDataSetChanged is enough to show
                    // the new rows.
                    articles = new ArticleDAO().list(valorBuscat);
                    adapter.notifyDataSetChanged();
                    //Amaguem el teclat
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reads the fragment's static list directly instead of holding its own copy, so the count and
     * every row follow the latest search.
     */
    private static class ListAdapter extends BaseAdapter {
        private final Context context;

        ListAdapter(Context context) {
            this.context = context;

        }

        @Override
        public int getCount() {

            return articles.size();
        }

        @Override
        public Article getItem(int i) {
            return articles.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final int[] colors = {Color.parseColor("#D2E4FC"), Color.parseColor("#F0F0F0")};
            // Reuses a recycled row when the list offers one and only inflates a new one when it
            // doesn't.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.consulta_item, viewGroup, false);
            }
            // Rows alternate by position: 0 gets the first color, 1 the second, and 2 the first
            // again.
            final int colorPos = position % colors.length; // selects our colors
            view.setBackgroundColor(colors[colorPos]); // use the remainder to select the color for this row
            TextView etDescripcioArticle = view.findViewById(R.id.consulta_descripcioArticle);
            TextView etArticleEAN = view.findViewById(R.id.consulta_articleEan);

            etDescripcioArticle.setText(getItem(position).getDescripcio());
            etArticleEAN.setText(getItem(position).getEan());

            return view;
        }
    }

    /**
     * Adds quantitat of the article to the shared Comanda order, checking only the last line. If
     * that line holds the same article id, its quantity grows and the change is saved through
     * LiniaComandaDAO; for example, a last line at 2 plus 1 becomes 3. The same article scanned
     * after a different one gets a new line.
     */
    public void addEAN(String codiBarres, Article article, int quantitat) {

        //Si ja tenim un article a la comanda en la mateixa posició sumarem la quantitat
        //sino l'afegirem
        if(!Comanda.getInstance().getList().isEmpty()) {
            // Last line of the order; this is reached only when the list is non-empty, so the
            // index is at least 0.
            LiniaComanda liniaComanda = Comanda.getInstance().getList().get((Comanda.getInstance().getList().size() - 1));

            if (liniaComanda.getArticle().getIdArticle().equals(article.getIdArticle())){
                liniaComanda.setQuantitat(liniaComanda.getQuantitat().add(new BigDecimal(quantitat)));
                new LiniaComandaDAO().update(liniaComanda);
                return;
            }
        }
        // Otherwise appends a new line with codiBarres as its barcode, the given quantity, and the
        // remaining values zero, empty or false.
        Comanda.getInstance().getList().add(new LiniaComanda(codiBarres,article,new BigDecimal(quantitat), BigDecimal.ZERO,BigDecimal.ZERO, BigDecimal.ZERO,
                0,"","","",false));
    }

    public void setNouEan(String nouEan) {
        this.nouEan = nouEan;
    }

    //Assignem el nou EAN a l'article
    private void associarEan(Article article) {
        // Does nothing without a pending code. Otherwise the article takes the new EAN, is flagged
        // with "S" through Article.setNouEan, and is persisted before the pending code is cleared.
        if(nouEan!=null && !nouEan.isEmpty()) {
            article.setEan(nouEan);
            article.setNouEan("S");
            new ArticleDAO().persist(article);
            setNouEan(""); //Esborrem el nouEan
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setNouEan(""); //SE S'HA D'ESBORRAR EL NOUEAN EN TANCAR EL FRAGMENT
    }
}
