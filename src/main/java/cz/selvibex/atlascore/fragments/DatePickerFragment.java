package cz.selvibex.atlascore.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import cz.selvibex.atlascore.listeners.DialogCloseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Asks for the date of an observation of ItemsIds, starting at today. The chosen date goes to the
 * activity, which must be a DialogCloseListener, with a 0-based month.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public List<Integer> ItemsIds = new ArrayList<>();
    public boolean hasGoBack;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        ((DialogCloseListener) getActivity()).handleDialogClose(getDialog(), day, month, year, ItemsIds, hasGoBack);
    }
}
