/*
 * Bottom-anchored popup that lets the user pick one string from a list on a SelectorView wheel and
 * confirm it with a button. The constructor only stores the items and resource-based defaults;
 * nothing is inflated until rebuild runs initView. setTitle and setButtonText therefore take
 * effect only if called before rebuild, and setSelection needs rebuild to have run. The wheel's
 * move callback keeps selectedPosition and selectedText current, a tap on a wheel item reports
 * straight to the listener, and the confirm button reports the tracked pair and closes.
 * showWithDim halves the host window alpha and both dismiss paths restore it to 1.0.
 */
package app.loading;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.util2.PhoneUtils;

import com.jalnevio.se.R;
import com.jalnevio.se.widget.SelectorView;

import java.util.ArrayList;

public class SelectorPopup extends PopupWindow {
    /**
     * Receives the chosen index and text, either from a tap on a wheel item or from the confirm
     * button.
     */
    public interface OnItemSelectedListener {
        void onSelect(int index, String item);
    }

    public interface SelectorCloseListener {
    }

    private Activity activity;
    private View contentView;
    private Window window;
    private OnItemSelectedListener listener;

    /**
     * Popup height passed to setHeight in initView; wrap content unless changed before rebuild.
     */
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int offset = 1;
    /**
     * Index in items that the wheel starts on; initView calls items.get(selection), so an empty
     * list or a list of selection entries or fewer makes rebuild throw.
     */
    private int selection = 0;
    int textSize = 16;
    int gradualColor = 0xffeaeaea;
    String selectedText;
    int contentColor;

    boolean fining = true;
    private boolean focusable = true;

    String title = "请选择";
    int titleColor;
    int titleSize = 14;
    int titleHeight;
    int titleWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    String buttonText = "确定";
    int buttonTextColor;
    int buttonTextSize = 14;
    int primaryColor;
    /**
     * initView seeds it as selection + 1 (selection 0 gives 1), and the move callback then
     * overwrites it with the index the wheel reports, so the confirm button passes whichever value
     * was written last.
     */
    int selectedPosition = 1;

    Drawable buttonBackground;

    private ArrayList<String> items;
    private SelectorView selectorView;

    public SelectorPopup(Activity activity, ArrayList<String> items) {
        this.activity = activity;
        this.items = items;
        // Colours, the button drawable and the 40 dp title height (converted to pixels by
        // PhoneUtils.dpToPx) are read from the activity's resources at construction.
        this.titleColor = activity.getResources().getColor(R.color.colorTextAssistant);
        this.buttonTextColor = activity.getResources().getColor(R.color.white);
        this.buttonBackground = activity.getResources().getDrawable(R.drawable.btn_primary);
        this.primaryColor = activity.getResources().getColor(R.color.colorPrimary);
        this.contentColor = activity.getResources().getColor(R.color.colorTextContent);
        this.titleHeight = PhoneUtils.dpToPx(activity, 40);
    }

    /**
     * Inflates a fresh layout and pushes every stored setting into its views; changes to title or
     * button text made after this call need another rebuild to show.
     */
    private void initView() {

        LayoutInflater inflater = LayoutInflater.from(activity);
        // The activity's window is kept so alpha edits dim the screen behind the popup.
        window = activity.getWindow();

        contentView = inflater.inflate(R.layout.dialog_selector, null);

        setContentView(contentView);
        setHeight(height);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(focusable);//获取焦点
        setOutsideTouchable(focusable);
        setAnimationStyle(R.style.PopupStyle);


        // Seeds the tracked pair so pressing confirm without moving the wheel reports the starting
        // item.
        selectedText = items.get(selection);
        selectedPosition = selection + 1;
        selectorView = (SelectorView) contentView.findViewById(R.id.selectorView);
        selectorView.setOffset(offset);
        selectorView.setSeletion(selection);
        selectorView.setTextSize(textSize);
        selectorView.setTextcolor_selection(primaryColor);
        selectorView.setTextcolor_unchecked(contentColor);
        selectorView.setGradual_color(gradualColor);
        selectorView.setFining(fining);
        selectorView.setItems(items);
        selectorView.setOnMoveViewListener(new SelectorView.OnMoveViewListener() {
            @Override
            public void onMove(int index, String item) {
                selectedPosition = index;
                selectedText = item;
            }
        });
        selectorView.setOnClickViewListener(new SelectorView.OnClickViewListener() {
            @Override
            public void onClick(int index, String item) {
                // A direct tap on an item reports it but leaves the popup open; only the button
                // path also dismisses.
                if (listener != null) {
                    listener.onSelect(index, item);
                }
            }
        });

        TextView tvTitle = (TextView) contentView.findViewById(R.id.tvPopupTitle);
        tvTitle.setText(title);
        tvTitle.setTextSize(titleSize);
        tvTitle.setTextColor(titleColor);

        Button button = (Button) contentView.findViewById(R.id.selectorButton);
        button.setText(buttonText);
        button.setTextSize(buttonTextSize);
        button.setTextColor(buttonTextColor);
        button.setBackground(buttonBackground);

        // The title's layout params object is set on the button as well, so the button takes
        // titleWidth by titleHeight (match parent by 40 dp by default); the cast requires the
        // title to sit in a LinearLayout.
        LinearLayout.LayoutParams tp = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
        tp.width = titleWidth;
        tp.height = titleHeight;
        button.setLayoutParams(tp);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelect(selectedPosition, selectedText);
                }
                // Closes after reporting, restoring the window alpha before dismissing.
                restoreAndDismiss();
            }
        });
    }

    public void rebuild() {
        initView();
    }

    /**
     * Only alpha is restored here; dimAmount is never changed by this popup.
     */
    public SelectorPopup restoreAndDismiss() {
        WindowManager.LayoutParams params = window.getAttributes();
        //当PopupWindow消失的时候将背景色的透明度设置回来
        params.alpha = 1.0f;
        window.setAttributes(params);
        dismiss();
        return this;
    }

    public SelectorPopup showWithDim(View parent) {

        //设置背景颜色变暗
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.5f;
        window.setAttributes(params);
        //设置显示位置
        showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        //监听
        setOnDismissListener(new OnDismissListener() {

            // Runs on every dismissal, including outside taps allowed by the focusable setting, so
            // alpha returns to 1.0 even when restoreAndDismiss was not called.
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = window.getAttributes();
                params.alpha = 1.0f;
                window.setAttributes(params);
            }
        });

        return this;

    }

    public SelectorPopup setTitle(String title) {
        this.title = title;
        return this;
    }

    public SelectorPopup setButtonText(String text) {
        this.buttonText = text;
        return this;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards straight to the wheel, which is null until rebuild has run; selectedPosition and
     * selectedText are not updated by this call.
     */
    public void setSelection(int offset) {
        selectorView.setSeletion(offset);
    }
}
