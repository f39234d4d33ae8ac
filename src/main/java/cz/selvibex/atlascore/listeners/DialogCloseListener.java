package cz.selvibex.atlascore.listeners;

import android.content.DialogInterface;

import java.util.List;

/**
 * The activity that opens a DatePickerFragment hears the chosen date here; month is 0-based.
 */
public interface DialogCloseListener {
    void handleDialogClose(DialogInterface dialog, int day, int month, int year, List<Integer> ids, boolean hasGoBack);
}
