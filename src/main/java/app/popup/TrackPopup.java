/*
 * Menu of six actions; each label posts code 1 to 6 to the caller's Handler and closes the popup.
 * The trackInfo given at construction decides, through updateVisibility, whether the edit and
 * customer-configuration items appear. With null trackInfo those items and their paired line views
 * are hidden; otherwise all are shown. updateVisibility is never called here, so the caller must
 * call it before showing. A background is set, so the window wraps its content.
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
 * 线索菜单Popup
 *
 */

public class TrackPopup extends BasePopup {

    private View menuView;
    /**
     * Only tested for null in this class. Since it is fixed after construction, updateVisibility
     * gives the same result every call.
     */
    private String trackInfo;
    private Handler handler;

    public TrackPopup(View anchor, Handler handler, String trackInfo) {
        super(anchor);
        this.handler = handler;
        // Stored after super has already run initView, so initView cannot use it; updateVisibility
        // applies it later.
        this.trackInfo = trackInfo;
    }

    @Override
    protected void initView() {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuView = inflater.inflate(R.layout.popup_menu_track, null);


        setBackground(anchor.getContext().getResources().getDrawable(R.mipmap.popup_window_down));


        TextView textView = (TextView)menuView.findViewById(R.id.tvDataInput);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //录入线索
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        textView = (TextView)menuView.findViewById(R.id.tvDataOcr);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //拍照取号
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        textView = (TextView)menuView.findViewById(R.id.tvDataFromFile);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //文件输入
                Message msg = handler.obtainMessage();
                msg.what = 3;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        // Codes 4 and 5 come only from items that updateVisibility hides when trackInfo is null.
        // After such a call, the handler cannot receive them.
        textView = (TextView)menuView.findViewById(R.id.tvTrackEdit);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //编辑客户资料
                Message msg = handler.obtainMessage();
                msg.what = 4;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        textView = (TextView)menuView.findViewById(R.id.tvCustomerConfig);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //客户配置
                Message msg = handler.obtainMessage();
                msg.what = 5;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        textView = (TextView)menuView.findViewById(R.id.tvDelete);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //删除
                Message msg = handler.obtainMessage();
                msg.what = 6;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        setContentView(menuView);
    }

    /**
     * Needs menuView, which initView set during the super constructor. Both branches set all four
     * views, so repeated calls give the same state. Example: null trackInfo makes tvTrackEdit,
     * lineTrackEdit, tvCustomerConfig and lineCustomerConfig GONE, leaving codes 1, 2, 3 and 6
     * reachable.
     */
    public void updateVisibility() {
        if (trackInfo == null) {
            menuView.findViewById(R.id.tvTrackEdit).setVisibility(View.GONE);
            menuView.findViewById(R.id.lineTrackEdit).setVisibility(View.GONE);

            menuView.findViewById(R.id.tvCustomerConfig).setVisibility(View.GONE);
            menuView.findViewById(R.id.lineCustomerConfig).setVisibility(View.GONE);
        } else {
            menuView.findViewById(R.id.tvTrackEdit).setVisibility(View.VISIBLE);
            menuView.findViewById(R.id.lineTrackEdit).setVisibility(View.VISIBLE);

            menuView.findViewById(R.id.tvCustomerConfig).setVisibility(View.VISIBLE);
            menuView.findViewById(R.id.lineCustomerConfig).setVisibility(View.VISIBLE);
        }
    }
}
