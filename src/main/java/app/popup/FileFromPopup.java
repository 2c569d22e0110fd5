/*
 * Shows a full-width two-choice menu and reports the pick to a caller-supplied Handler as message
 * code 1 or 2, then closes. It sets no background, which is why BasePopup uses full-width sizing.
 * A help label opens ShowTipActivity with one of two tip images, chosen by the blacklisted flag.
 * The three-argument constructor also replaces that label's text.
 */
package app.popup;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalnevio.filepicker.ui.ShowTipActivity;
import com.jalnevio.se.R;

/**
 * 文件输入
 *
 */
public class FileFromPopup extends BasePopup {

    private View menuView;
    private Handler handler;
    /**
     * These view fields have no initializer, so the values initView stores during the super
     * constructor survive. An initializer here would reset them once super returned.
     */
    private TextView helpView;
    private boolean blacklisted = false;


    public FileFromPopup(View anchor, Handler handler) {
        super(anchor);
        this.handler = handler;
    }

    @Override
    protected void initView() {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuView = inflater.inflate(R.layout.popup_file_from, null);
        menuView.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        helpView = (TextView) menuView.findViewById(R.id.tvHelp);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(helpView.getContext(), ShowTipActivity.class);
                // The flag is read at click time, so the value assigned after super returns in the
                // three-argument constructor is the one used.
                if (blacklisted)
                    intent.putExtra("ImageSrcId", R.mipmap.tip_data_black);
                else
                    intent.putExtra("ImageSrcId", R.mipmap.tip_data_file);
                helpView.getContext().startActivity(intent);
            }
        });

        menuView.findViewById(R.id.layWechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        menuView.findViewById(R.id.layFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        setContentView(menuView);
    }

    public FileFromPopup(View anchor, Handler handler, boolean blacklisted) {
        super(anchor);
        this.handler = handler;
        this.blacklisted = blacklisted;

        // helpView is already assigned at this point, because super ran initView before this line.
        if (blacklisted)
            helpView.setText("黑名单文件格式要求？");
    }
}
