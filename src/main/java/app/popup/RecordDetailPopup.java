/*
 * Record-detail action menu with seven labels; each posts a distinct code, 1 through 7, to the
 * caller's Handler and then dismisses the popup. The handler is left to carry out the action.
 * Setting a background in initView makes BasePopup wrap the window to its content instead of
 * spanning the screen width. The layout is inflated once, inside the super constructor, so the
 * same views and listeners serve every later show.
 */
package app.popup;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalnevio.se.R;

public class RecordDetailPopup extends BasePopup {

    private View menuView;
    /**
     * Assigned after super returns, although initView has already captured it in listeners. This
     * works because the listeners read it only when clicked.
     */
    private Handler handler;

    public RecordDetailPopup(View anchor, Handler handler) {
        super(anchor);
        this.handler = handler;
        initLayout();
    }

    private void initLayout() {
    }

    @Override
    protected void initView() {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuView = inflater.inflate(R.layout.popup_menu_record_detail, null);


        // Must be set before any show, because applyWindowSettings picks wrap-content sizing when
        // a background is present.
        setBackground(anchor.getContext().getResources().getDrawable(R.mipmap.popup_window_down));


        TextView textView = (TextView)menuView.findViewById(R.id.tvInfoEdit);
        // The handler tells items apart only by what, so codes must stay unique within this menu.
        // They need not match other popups: tvAddAppointment is 2 here and in WillingDetailPopup,
        // but tvAddWeChat is 5 here and 3 there.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //查看客户资料
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        textView = (TextView)menuView.findViewById(R.id.tvAddAppointment);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //添加预约
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        textView = (TextView)menuView.findViewById(R.id.tvHistory);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //历史记录
                Message msg = handler.obtainMessage();
                msg.what = 3;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        textView = (TextView)menuView.findViewById(R.id.tvAddBlack);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //加入黑名单
                Message msg = handler.obtainMessage();
                msg.what = 4;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        textView = (TextView)menuView.findViewById(R.id.tvAddWeChat);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //加微信
                Message msg = handler.obtainMessage();
                msg.what = 5;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        // Codes 6 and 7 close the sequence, so a new item needs an unused code such as 8.
        textView = (TextView)menuView.findViewById(R.id.tvSendSMS);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //发送短信
                Message msg = handler.obtainMessage();
                msg.what = 6;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        textView = (TextView)menuView.findViewById(R.id.tvSMSRecord);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //短信记录
                Message msg = handler.obtainMessage();
                msg.what = 7;
                handler.sendMessage(msg);
                dismiss();
            }
        });
        setContentView(menuView);
    }
}
