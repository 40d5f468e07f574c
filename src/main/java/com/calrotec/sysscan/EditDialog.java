/*
 * Shows a full-width dialog to edit one order line: quantity, weight, temperature, product state
 * and expiry date. The constructor copies the line's values into fields that onCreate puts on
 * screen. The line itself is changed only when OK is pressed; OK parses the text fields, writes
 * every value back, and then calls the caller's myOnClickListener. Cancel, and delete after a
 * confirmation, report to the same listener without touching the line. The state spinner lists
 * EstatsProducteDAO results behind a blank entry with id 0.
 */
package com.calrotec.sysscan;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrotec.sysscan.model.EstatsProducte;
import com.calrotec.sysscan.model.EstatsProducteDAO;
import com.calrotec.sysscan.model.LiniaComanda;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

public class EditDialog extends Dialog {

    /**
     * Caller's callbacks; each one runs before the dialog closes.
     */
    private final myOnClickListener myListener;
    private final LiniaComanda liniaComanda;
    /**
     * Working copies of the line's values. The +, - and clear buttons change these, and only OK
     * writes them back to liniaComanda.
     */
    private BigDecimal quantitat;
    private BigDecimal pes;
    private BigDecimal temperatura;
    private Integer idEstat;
    private String caducitat;
    private EditText etQuantitat;
    private EditText etPes;


    EditDialog(Context context, LiniaComanda liniaComanda, myOnClickListener onClickListener) {
        super(context);
        this.myListener = onClickListener;
        this.liniaComanda = liniaComanda;

        quantitat = liniaComanda.getQuantitat();
        pes = liniaComanda.getPes();
        temperatura = liniaComanda.getTemperatura();
        idEstat = liniaComanda.getIdEstat();
        caducitat = liniaComanda.getCaducitat();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit);
        //Per fer que el diàleg ocupi tota la amplada de la pantalla
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        //set the text
        TextView codiBarres = findViewById(R.id.editDialogText);
        codiBarres.setText(liniaComanda.getEan());
        //set the quantitat...
        etQuantitat = findViewById(R.id.editDialogQuantitat);
        etQuantitat.setText(quantitat.toString());
        LinearLayout llEAN128 = findViewById(R.id.editDialogLlEAN128);
        // The block for EAN128 lines is shown only when getEan128 is true.
        if(liniaComanda.getEan128()){
            llEAN128.setVisibility(View.VISIBLE);
        }else{
            llEAN128.setVisibility(View.GONE);
        }
        etPes = findViewById(R.id.editDialogPes);
        etPes.setText(pes.toString());

        final EditText etTemperatura = findViewById(R.id.editDialogTemperatura);

        // A zero temperature shows as an empty field rather than "0". The catch also covers a null
        // temperatura, whose compareTo call throws. On OK an empty field parses back to zero, so
        // reopening the dialog shows it empty again.
        try {
            if (temperatura.compareTo(BigDecimal.ZERO) == 0) {
                etTemperatura.setText("");
            } else {
                etTemperatura.setText(temperatura.toString());
            }
        }catch (Exception e) {
            etTemperatura.setText("");
        }

        final Spinner estatProducte = findViewById(R.id.editDialogEstat);
        // The DAO result is changed in place below, so it must be a mutable list.
        final List<EstatsProducte> estats = new EstatsProducteDAO().list();
        EstatsProducte empty = new EstatsProducte();
        empty.setId(0);
        empty.setDescripcio("");
        // A blank entry with id 0 at index 0 stands for no state.
        estats.add(0,empty);
        EstatsProducteAdapter adapter = new EstatsProducteAdapter(getContext(), estats);
        estatProducte.setAdapter(adapter);
        //El desplegable s'ha de veure igual
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        estatProducte.setAdapter(adapter);
        //Seleccionem l'opció pertinent
        for(int i = 0;i<estats.size();i++ ){
            if(estats.get(i).getId().equals(idEstat)){
                estatProducte.setSelection(i);
                break;
            }
        }

        final EditText etCaducitat = findViewById(R.id.editDialogCaducitat);
        etCaducitat.setText(caducitat);
        // Tapping the expiry field opens a date picker that fills it.
        etCaducitat.setOnClickListener(v -> showDatePickerDialog(etCaducitat));

        ImageButton editDialogEsborrar = findViewById(R.id.editDialogEsborrar);
        editDialogEsborrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Yes calls onEsborrarButtonClick and then closes the edit dialog. No only closes
                // the confirmation and leaves the edit dialog open.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                myListener.onEsborrarButtonClick();
                                dismiss();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.vols_esborrar_aquesta_entrada).setPositiveButton(R.string.si, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener).show();

            }
        });

        ImageButton editDialogEsborrarPes = findViewById(R.id.editDialogEsborrarPes);
        editDialogEsborrarPes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the weight; the empty field left here is stored as zero on OK.
                pes = BigDecimal.ZERO;
                etPes.setText("");
                etPes.requestFocus();
            }
        });

        ImageButton editDialogEsborrarQuantitat = findViewById(R.id.editDialogEsborrarQuantitat);
        editDialogEsborrarQuantitat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the quantity to zero. An empty field is read as zero on OK, while + and -
                // start from this zero; for example, clear then + gives 1.
                quantitat = BigDecimal.ZERO;
                etQuantitat.setText("");
                etQuantitat.requestFocus();
            }
        });

        Button buttonMes = findViewById(R.id.editDialogMes);
        buttonMes.setOnClickListener(new View.OnClickListener() {
            // The + and - buttons start from the typed quantity; text that doesn't parse, such as
            // the empty field left by the clear button, leaves the last quantity.
            @Override
            public void onClick(View view) {
                try { quantitat = new BigDecimal(etQuantitat.getText().toString()); } catch (Exception e) { }
                quantitat = quantitat.add(BigDecimal.ONE);
                etQuantitat.setText(String.valueOf(quantitat));
            }
        });

        Button buttonMenys = findViewById(R.id.editDialogMenys);
        buttonMenys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try { quantitat = new BigDecimal(etQuantitat.getText().toString()); } catch (Exception e) { }
                // Decrements only while the value is above 1, so 2 becomes 1 and 1.5 becomes 0.5,
                // but 1 or anything below it is left as it is.
                if (quantitat.compareTo(BigDecimal.ONE) > 0){
                    quantitat = quantitat.subtract(BigDecimal.ONE);
                    etQuantitat.setText(String.valueOf(quantitat));
                }
            }
        });

        //Botó OK
        Button okButton = findViewById(R.id.editDialogOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each field that doesn't parse, including an empty one, is stored as zero.
                try {
                    quantitat = new BigDecimal(etQuantitat.getText().toString());
                }catch (Exception e){
                    quantitat = BigDecimal.ZERO;
                }
                try {
                    pes = new BigDecimal(etPes.getText().toString());
                }catch (Exception e){
                    pes = BigDecimal.ZERO;
                }
                try {
                    temperatura = new BigDecimal(etTemperatura.getText().toString());
                }catch (Exception e){
                    temperatura = BigDecimal.ZERO;
                }

                // The spinner position indexes estats directly because the adapter holds the same
                // list; the blank entry yields id 0.
                idEstat = estats.get(estatProducte.getSelectedItemPosition()).getId();
                caducitat = etCaducitat.getText().toString();

                // The line is updated before the listener runs, so the listener sees the new
                // values.
                liniaComanda.setQuantitat(quantitat);
                liniaComanda.setPes(pes);
                liniaComanda.setTemperatura(temperatura);
                liniaComanda.setIdEstat(idEstat);
                liniaComanda.setCaducitat(caducitat);

                myListener.onOKButtonClick();
                dismiss();
            }
        });
        //Botó Cancel
        Button cancelButton = findViewById(R.id.editDialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myListener.onCancelButtonClick();
                // cancel() rather than dismiss(), so any cancel listener set on the dialog also
                // fires before it closes.
                cancel();
            }
        });
    }

    /**
     * Opens on today's date, not on the date already in the field. It writes the choice as
     * day/month/year without zero padding. DatePicker months count from 0, hence the +1: day 5 of
     * month index 2 becomes 5/3 followed by the year.
     */
    private void showDatePickerDialog(final TextView etCaducitat) {

        // Obteniendo la fecha actual
        final Calendar c = Calendar.getInstance();
        int año = c.get(Calendar.YEAR);
        int mes = c.get(Calendar.MONTH);
        int dia = c.get(Calendar.DAY_OF_MONTH);

        // Creando el DatePickerDialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext()
                , (view, year, monthOfYear, dayOfMonth) ->
                // Actualizando el EditText con la fecha seleccionada
                etCaducitat.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year), año, mes, dia);

        // Mostrando el datePickerDialog
        datePickerDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Callbacks to the dialog's creator: OK after the line has been updated, delete after the user
     * confirms, and cancel with no change made.
     */
    public interface myOnClickListener{
        void onEsborrarButtonClick();
        void onOKButtonClick();
        void onCancelButtonClick();
    }


    /**
     * Passes 0 as the layout resource because both view methods inflate their own Android layouts
     * and fill text1 with the state's description.
     */
    public class EstatsProducteAdapter extends ArrayAdapter<EstatsProducte> {
        public EstatsProducteAdapter(Context context, List<EstatsProducte> products) {
            super(context, 0, products);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EstatsProducte product = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView productName = convertView.findViewById(android.R.id.text1);
            productName.setText(product.getDescripcio());
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            EstatsProducte product = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            TextView productName = convertView.findViewById(android.R.id.text1);
            productName.setText(product.getDescripcio());
            return convertView;
        }
    }
}
