// Stand-in for the Tesseract/Baidu number scanner screen: the numbers the camera would read are typed in, one a line, and returned as "ResultNumber" (the first) and "ResultList",
// with the action the user picks for them as "ResultEvent": "CALL" dials the first, "WECHAT" adds it as a WeChat contact, "LIST" lists them all.
package com.zl.tesseract.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText numbers = new EditText(this);
        numbers.setHint("每行一个号码");
        layout.addView(numbers);
        setContentView(layout);

        String[][] actions = {{"拨打", "CALL"}, {"加微信", "WECHAT"}, {"号码列表", "LIST"}};
        for (String[] action : actions) {
            Button done = new Button(this);
            done.setText(action[0]);
            layout.addView(done);
            done.setOnClickListener(v -> {
                List<String> list = new ArrayList<>();
                for (String line : numbers.getText().toString().split("\n")) {
                    if (!line.trim().isEmpty()) {
                        list.add(line.trim());
                    }
                }
                if (!list.isEmpty()) {
                    Intent result = new Intent();
                    result.putExtra("ResultNumber", list.get(0));
                    result.putExtra("ResultList", list.toArray(new String[0]));
                    result.putExtra("ResultEvent", action[1]);
                    setResult(RESULT_OK, result);
                }
                finish();
            });
        }
    }
}
