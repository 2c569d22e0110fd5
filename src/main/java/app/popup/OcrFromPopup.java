/*
 * Full-width menu offering two sources; each posts message code 1 or 2 to the caller's Handler and
 * closes the popup. The help label works differently: it starts WebActivity itself, passing a page
 * address and a title as the "Url" and "Title" extras. initView runs inside the super constructor,
 * before the handler field is assigned, but the listeners read that field only on click.
 */
package app.popup;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalnevio.se.R;
import com.jalnevio.se.WebActivity;

/**
 * 拍照取号
 *
 */

public class OcrFromPopup extends BasePopup {

    private View menuView;
    private Handler handler;
    private TextView helpView;

    public OcrFromPopup(View anchor, Handler handler) {
        super(anchor);
        this.handler = handler;
    }

    @Override
    protected void initView() {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuView = inflater.inflate(R.layout.popup_ocr_from, null);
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
                intent.setClass(helpView.getContext(), WebActivity.class);
                intent.putExtra("Url", "https://m.app-help.example/h-nd-82.html");
                intent.putExtra("Title", "观看拍照取号视频");
                helpView.getContext().startActivity(intent);
            }
        });

        menuView.findViewById(R.id.layCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // obtainMessage returns a pooled Message already targeted at this handler.
                // sendMessage only queues it, so the popup is dismissed without waiting for the
                // handler to process the choice.
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
                dismiss();
            }
        });

        menuView.findViewById(R.id.layPicture).setOnClickListener(new View.OnClickListener() {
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
}
