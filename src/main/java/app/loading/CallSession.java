/*
 * Builds the popup from popup_call_session, fills it from the track data with load, and shows it
 * with showAt. load only sets texts, so it can be called before or after showing. Closing by the
 * close mark, an outside touch or the back key runs the dismiss listener, which puts the
 * activity's window back to full opacity after showAt dimmed it.
 */
package app.loading;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalnevio.se.R;

import app.dao.DbCaseDataDao;
import app.dao.TrackPhoneDao;
import app.model.CustomerInfo;

/**
 * Popup with a customer's name, number and custom field values, shown beside the number on the
 * call screens.
 */
public class CallSession extends PopupWindow {
    private final Activity activity;
    private final boolean dimScreen;
    private final TextView nameView, numberView, infoView;

    public CallSession(Activity activity, boolean dimScreen) {
        // Full width, content height and focusable, so the popup takes the back key while shown.
        super(LayoutInflater.from(activity).inflate(R.layout.popup_call_session, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        this.dimScreen = dimScreen;
        View view = getContentView();
        nameView = view.findViewById(R.id.tvSessionName);
        numberView = view.findViewById(R.id.tvSessionNumber);
        infoView = view.findViewById(R.id.tvSessionInfo);
        view.findViewById(R.id.ivSessionClose).setOnClickListener(v -> dismiss());
        // A transparent background lets the layout's own look show through, and lets
        // setOutsideTouchable dismiss on outside touches on older Android versions.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setOnDismissListener(() -> setWindowAlpha(1f));
    }

    /** Reads the customer of phoneId in track trackId. */
    public void load(String phoneId, String trackId) {
        CustomerInfo customer = new TrackPhoneDao(activity).findPhone(phoneId);
        if (customer == null) {
            // An unknown phone leaves the views as they were, which is empty on a new popup.
            return;
        }
        // An empty customer name is shown as a fixed fallback text.
        nameView.setText(customer.getCustomerName().isEmpty() ? "未知" : customer.getCustomerName());
        numberView.setText(customer.getPhoneNumber());
        infoView.setText(new DbCaseDataDao(activity).getCharSummary(trackId, phoneId));
    }

    /** Shows the popup under the anchor, or in the middle of the screen. */
    public void showAt(View anchor, boolean underAnchor) {
        if (dimScreen) {
            // Halves the alpha of the whole activity window behind the popup; the dismiss listener
            // sets it back to 1.
            setWindowAlpha(0.5f);
        }
        if (underAnchor) {
            showAsDropDown(anchor);
        } else {
            showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
    }

    private void setWindowAlpha(float alpha) {
        // The window's attributes are read, changed and set back, since the change takes effect
        // only through setAttributes.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }
}
