package br.com.pelriren.app.listener;

/**
 * Called by a dialog with the int location it reports.
 */
public interface LocationDialogListener {

    public void onExcluirLocation(int location);

}
