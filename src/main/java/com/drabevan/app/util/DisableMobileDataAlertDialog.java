package com.drabevan.app.util;

import android.app.AlertDialog;
import android.content.Context;

import com.drabevan.app.R;

import java.util.ArrayList;

/**
 * Shows connectivity alert dialogs across different activities and dismisses them all together.
 */
public class DisableMobileDataAlertDialog
{
    /**
     * Single shared instance; the private constructor below keeps it the only one.
     */
    public static DisableMobileDataAlertDialog instance = new DisableMobileDataAlertDialog();

    /**
     * Every dialog shown stays here until hideDialogs, including ones the user already closed with
     * OK; hiding dismisses each one and then empties the list.
     */
    ArrayList<AlertDialog> mDialogs = new ArrayList<>();

    private DisableMobileDataAlertDialog() {}

    public void showDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.DIALOG_CONNECTIVITY_PROBLEM_TITLE).setMessage(R.string.DIALOG_CONNECTIVITY_PROBLEM_MESSAGE).setNeutralButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        mDialogs.add(dialog);
        dialog.show();
    }

    public void hideDialogs()
    {
        for (AlertDialog dialog : mDialogs)
        {
            dialog.dismiss();
        }
        mDialogs.clear();
    }
}
