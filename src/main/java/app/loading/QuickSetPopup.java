/*
 * Shows a full-height settings panel at the top end of the screen for quick calls: a close icon,
 * two entries that open other activities, and a switch bound to the stored boolean preference
 * "QuickCallAutoClose". The constructor inflates and wires everything at once, so a caller only
 * needs showWithDim to display it and restoreAndDismiss to close it. Both of those edit the host
 * activity's window attributes, so the dim applied on show is undone on close. dimScreen decides
 * whether window alpha changes too, while dimAmount is set either way.
 */
package app.loading;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.Switch;

import app.callpopup.CallRecordStore;

import com.jalnevio.se.CharsManageActivity;
import com.jalnevio.se.QuickDeleteActivity;
import com.jalnevio.se.R;

public class QuickSetPopup extends PopupWindow {

    private View contentView;
    private Activity activity;
    private Window window;
    private View closeView, deleteView, customerConfigView;
    private Switch aSwitch;
    /**
     * When true, showing also drops the host window alpha to 0.5 and closing returns it to 1.0;
     * when false only dimAmount is touched.
     */
    private boolean dimScreen;

    /**
     * Used for both focus and outside touch, so a tap outside the panel dismisses it and the
     * dismiss listener registered in showWithDim runs.
     */
    private boolean focusable = true;

    public QuickSetPopup(Activity activity, boolean dimScreen) {
        this.activity = activity;
        this.dimScreen = dimScreen;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The activity's own window is kept so the dim settings act on the screen behind the
        // panel, not on the panel itself.
        window = activity.getWindow();

        // Inflated with a null parent because the PopupWindow, not a view tree, supplies the size
        // set next.
        contentView = inflater.inflate(R.layout.popup_quick_set, null);

        setContentView(contentView);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(focusable);//获取焦点
        setOutsideTouchable(focusable);
        setAnimationStyle(R.style.GrowFromRight);


        closeView = contentView.findViewById(R.id.ivClose);
        customerConfigView = contentView.findViewById(R.id.tvCustomerConfig);
        deleteView = contentView.findViewById(R.id.tvDelete);
        aSwitch = (Switch) contentView.findViewById(R.id.switchAutoClose);


        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreAndDismiss();
            }
        });

        customerConfigView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CharsManageActivity.class);
                intent.putExtra("TrackId", "quick");
                // Opening another screen leaves this panel showing; nothing here dismisses it.
                activity.startActivity(intent);
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, QuickDeleteActivity.class);
                activity.startActivity(intent);
            }
        });

        // The switch starts from the stored value, so it shows the last saved choice each time the
        // panel is built.
        boolean autoClose = CallRecordStore.getBooleanPref(activity, "QuickCallAutoClose");
        aSwitch.setChecked(autoClose);

        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves only when the change comes from a press, so any setChecked call made from
                // code does not write the preference.
                if (buttonView.isPressed()) {
                    CallRecordStore.setBooleanPref(activity, "QuickCallAutoClose", isChecked);
                }
            }
        });


    }

    /**
     * Undoes the dim from showWithDim: alpha goes back to 1.0 when dimScreen is set, dimAmount to
     * 0.3, then the panel is dismissed; returns this for chaining.
     */
    public QuickSetPopup restoreAndDismiss() {
        WindowManager.LayoutParams params = window.getAttributes();
        //当PopupWindow消失的时候将背景色的透明度设置回来
        if (dimScreen) {
            params.alpha = 1.0f;
        }
        params.dimAmount = 0.3f;
        window.setAttributes(params);
        dismiss();
        return this;
    }

    public QuickSetPopup showWithDim(View parent) {
        // Any exception thrown while changing the window or showing is swallowed, and the method
        // still returns this.
        try {
            //设置背景颜色变暗
            WindowManager.LayoutParams params = window.getAttributes();
            if (dimScreen) {
                params.alpha = 0.5f;
            }
            params.dimAmount = 0.6f;
            window.setAttributes(params);
            //设置显示位置
            showAtLocation(parent, Gravity.END | Gravity.TOP, 0, 0);
            //监听
            setOnDismissListener(new OnDismissListener() {

                // Runs on every dismissal, including outside taps that never go through
                // restoreAndDismiss.
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    if (dimScreen) {
                        params.alpha = 1.0f;
                    }
                    params.dimAmount = 0.3f;
                    window.setAttributes(attributes);
                }
            });
        } catch (Exception e) {
        }
        return this;
    }
}
