package se.cynolor.ui;

/**
 * An interface used to allow a fragment to handle a back action.
 */
interface BackHandler {
    /**
     * Called when the activity's back action is invoked with this fragment active.
     */
    void onBack();

}
