package app.dialog;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.t_2;

public class FlagViewModel extends ViewModel {
    private t_2<Boolean> flag;

    public FlagViewModel() {

        // flag has no initializer, so it is always null at this point.
        if (flag == null) {
            flag = new t_2<>();
            flag.j(Boolean.FALSE);
        }
    }

    public LiveData<Boolean> getFlag() {
        return flag;
    }

    /**
     * The argument goes straight to flag.j; null is not filtered.
     */
    public void setFlag(Boolean outerfeedBackWindowFlag) {
        flag.j(outerfeedBackWindowFlag);
    }
}
