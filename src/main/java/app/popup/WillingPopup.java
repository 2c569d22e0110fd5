/*
 * Follow-up settings menu with three items; each posts code 1, 2 or 3 to the caller's Handler
 * before dismissing. Unlike FileFromPopup and OcrFromPopup, its help item starts nothing itself. A
 * background is set, so BasePopup wraps the window to its content.
 */
package app.popup;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalnevio.se.R;

/**
 * 跟进菜单Popup
 *
 */
public class WillingPopup extends BasePopup {

    private View menuView;
    private Handler handler;

    public WillingPopup(View anchor, Handler handler) {
        super(anchor);
        this.handler = handler;
        initLayout();
    }

    private void initLayout() {
    }

    @Override
    protected void initView() {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuView = inflater.inflate(R.layout.popup_menu_willing, null);


        setBackground(anchor.getContext().getResources().getDrawable(R.mipmap.popup_window_down));


        // The handler field is still null while this runs inside the super constructor. The
        // listeners still work because a click can only happen after the constructor has assigned
        // it.
        TextView textView = (TextView)menuView.findViewById(R.id.tvCustomerConfig);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //跟进客户配置
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        // Help sends code 2, so the handler decides what help to show.
        textView = (TextView)menuView.findViewById(R.id.tvHelp);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //帮助信息
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        textView = (TextView)menuView.findViewById(R.id.tvCustomerFromConfig);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //客户获取通道配置
                Message msg = handler.obtainMessage();
                msg.what = 3;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        setContentView(menuView);
    }
}
