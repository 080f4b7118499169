/*
 * Holds the list of storage places for the UI. It is loaded once from StorageRoots when the view
 * model is created and published through places; nothing here refreshes it later.
 */
package se.syrevio.cynolor;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import java.util.ArrayList;

public class PlacesViewModel extends AndroidViewModel {
    public MutableLiveData<ArrayList<FileEntry>> places;

    public PlacesViewModel(Application a) {
        super(a);
        this.places = new MutableLiveData<>();

        this.loadPlaces();
    }

    private void setPlaces(ArrayList<FileEntry> places) {
        this.places.setValue(places);
    }

    private void loadPlaces() {
        ArrayList<FileEntry> places = StorageRoots.getInstance().listStorages(getApplication());
        this.setPlaces(places);
    }
}
