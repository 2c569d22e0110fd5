/*
 * Four-item follow-up detail menu; each item posts code 1 to 4 to the caller's Handler and then
 * dismisses. Setting a background in initView switches BasePopup to wrap-content sizing. The
 * layout and listeners are built once during the super constructor. The handler field is filled in
 * afterwards and read only on click.
 */
package app.popup;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalnevio.se.R;

public class WillingDetailPopup extends BasePopup {

    private View menuView;
    private Handler handler;

    public WillingDetailPopup(View anchor, Handler handler) {
        super(anchor);
        this.handler = handler;
    }

    @Override
    protected void initView() {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuView = inflater.inflate(R.layout.popup_menu_willing_detail, null);


        // Must be in place before showing, because applyWindowSettings chooses the window size
        // from it.
        setBackground(anchor.getContext().getResources().getDrawable(R.mipmap.popup_window_down));

        TextView textView = (TextView)menuView.findViewById(R.id.tvCustomerEdit);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //客户资料修改
                Message msg = handler.obtainMessage();
                // Codes run 1 to 4 in the order the listeners are registered here; the handler
                // distinguishes items by what alone.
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

        textView = (TextView)menuView.findViewById(R.id.tvAddWeChat);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //加微信功能
                Message msg = handler.obtainMessage();
                msg.what = 3;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        // Cancel posts a message, code 4, rather than only dismissing, so the handler learns the
        // menu was closed this way. An outside touch or a direct dismiss() call sends nothing.
        textView = (TextView)menuView.findViewById(R.id.tvCancel);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 取消
                Message msg = handler.obtainMessage();
                msg.what = 4;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        setContentView(menuView);
    }
}
