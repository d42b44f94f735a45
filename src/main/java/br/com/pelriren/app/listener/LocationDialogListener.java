package br.com.pelriren.app.listener;

/**
 * Told by a saved place's row that the place at this position is to be deleted.
 */
public interface LocationDialogListener {

    public void onExcluirLocation(int position);

}
