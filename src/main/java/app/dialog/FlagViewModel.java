/*
 * ViewModel holding one observable Boolean flag that starts as FALSE and is replaced through
 * setFlag, while getFlag exposes it read-only to observers.
 */
package app.dialog;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FlagViewModel extends ViewModel {
    private MutableLiveData<Boolean> flag;

    public FlagViewModel() {

        if (flag == null) {
            flag = new MutableLiveData<>();
            flag.setValue(Boolean.FALSE);
        }
    }

    public LiveData<Boolean> getFlag() {
        return flag;
    }

    /**
     * The argument goes straight to flag.setValue; null is not filtered.
     */
    public void setFlag(Boolean outerfeedBackWindowFlag) {
        // LiveData.setValue must be called on the main thread.
        flag.setValue(outerfeedBackWindowFlag);
    }
}
