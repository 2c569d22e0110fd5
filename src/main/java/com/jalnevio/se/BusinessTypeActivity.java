/*
 * Lets the user pick one of eight fixed business types and stores the choice in LoginPrefs.
 * loadBusinessTypes builds the picker list and pre-fills the two text views from any saved type.
 * Tapping the name view opens a picker over that list. The save button validates the value view,
 * asks for confirmation, then stores the id and name and finishes. Back navigation is ignored
 * until a type has been saved once.
 */
package com.jalnevio.se;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.loading.MessageDialog;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.ToastUtils;

public class BusinessTypeActivity extends AppCompatActivity {

    private TextView saveButton;
    /**
     * Shows the chosen type's title, and is also the tap target that opens the picker.
     */
    private TextView businessTypeName;
    /**
     * Holds the chosen ListItemId as text; showConfirmDialog and saveBusinessType read the
     * selection from this view, not from itemList.
     */
    private TextView businessTypeValue;
    /**
     * Picker entries, each a map with keys ListItemImage, ListItemTitle and ListItemId; ids are
     * the strings "1" to "8".
     */
    private List<Map<String, Object>> itemList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_type);

        // Order matters: the listeners and loadBusinessTypes both use the views found in
        // initViews. Loading runs last so that its pre-fill is not wiped by the blanking in
        // initViews.
        initViews();
        bindClickListeners();
        loadBusinessTypes();
    }

    private void initViews() {
        businessTypeName = (TextView) findViewById(R.id.tvBusinessType);
        businessTypeValue = (TextView) findViewById(R.id.tvBusinessTypeValue);

        businessTypeName.setText("");
        businessTypeValue.setText("");

        saveButton = (TextView) findViewById(R.id.btnSave);
    }

    private void bindClickListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止多次点击
                if (PhoneUtils.isNotFastClick()) {
                    showConfirmDialog();
                }
            }
        });
        businessTypeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both target views are handed over with the list; the save path later reads the
                // selection back from these two views only.
                PickerDialogs.showSimpleSelect(BusinessTypeActivity.this, itemList,
                        businessTypeName, businessTypeValue, "请选择业务类型：");
            }
        });


    }

    private void showConfirmDialog() {
        // 非空验证
        if (businessTypeValue.getText().toString().isEmpty() ||
                businessTypeValue.getText().toString().equals("0")) {
            ToastUtils.createWarningToast(BusinessTypeActivity.this, "请选择您电销的业务类型！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("您选择的业务类型是“" + businessTypeName.getText() + "”"
                + "\n是否确认？");
        // Confirm saves and finishes; cancel only dismisses, so the current selection stays in the
        // views.
        builder.setPositiveButton("确认", (dialog, which) -> onConfirmPositive(dialog, which));
        builder.setNegativeButton("取消", (dialog, which) -> onDialogCancel(dialog, which));
        builder.create().show();
    }

    private void onConfirmPositive(DialogInterface dialogInterface, int which) {
        saveBusinessType();
    }
    private static void onDialogCancel(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private void loadBusinessTypes() {
        // Cleared first so that a second call does not append duplicate entries.
        itemList.clear();

        Map<String, Object> item1 = new HashMap<String, Object>();
        item1.put("ListItemImage", R.mipmap.business);
        item1.put("ListItemTitle", "金融");
        item1.put("ListItemId", "1");
        itemList.add(item1);

        Map<String, Object> item2 = new HashMap<String, Object>();
        item2.put("ListItemImage", R.mipmap.business);
        item2.put("ListItemTitle", "地产");
        item2.put("ListItemId", "2");
        itemList.add(item2);

        Map<String, Object> item3 = new HashMap<String, Object>();
        item3.put("ListItemImage", R.mipmap.business);
        item3.put("ListItemTitle", "装修");
        item3.put("ListItemId", "3");
        itemList.add(item3);

        Map<String, Object> item4 = new HashMap<String, Object>();
        item4.put("ListItemImage", R.mipmap.business);
        item4.put("ListItemTitle", "企业管理");
        item4.put("ListItemId", "4");
        itemList.add(item4);

        Map<String, Object> item5 = new HashMap<String, Object>();
        item5.put("ListItemImage", R.mipmap.business);
        item5.put("ListItemTitle", "电商");
        item5.put("ListItemId", "5");
        itemList.add(item5);

        Map<String, Object> item6 = new HashMap<String, Object>();
        item6.put("ListItemImage", R.mipmap.business);
        item6.put("ListItemTitle", "教育");
        item6.put("ListItemId", "6");
        itemList.add(item6);

        Map<String, Object> item7 = new HashMap<String, Object>();
        item7.put("ListItemImage", R.mipmap.business);
        item7.put("ListItemTitle", "游戏");
        item7.put("ListItemId", "7");
        itemList.add(item7);

        Map<String, Object> item8 = new HashMap<String, Object>();
        item8.put("ListItemImage", R.mipmap.business);
        item8.put("ListItemTitle", "其他");
        item8.put("ListItemId", "8");
        itemList.add(item8);

        // 显示已经设置了的业务类型
        for (int i = 0; i < itemList.size(); i++) {
            // The saved type is an int while the ids are strings, so each id is converted before
            // comparing. Example: a saved type of 3 matches the third entry, so the views show its
            // title and "3". Ids are unique, so at most one entry matches; with no match both
            // views stay empty.
            if (LoginPrefs.getBusinessType(BusinessTypeActivity.this) == PhoneUtils.roundToInt(itemList.get(i).get("ListItemId").toString())) {
                businessTypeName.setText(itemList.get(i).get("ListItemTitle").toString());
                businessTypeValue.setText(itemList.get(i).get("ListItemId").toString());
            }
        }
    }

    private void saveBusinessType() {
        // 保存数据
        LoginPrefs.setHasBusinessType(this, true);
        // The id text is stored as an int, e.g. "5" becomes 5, which is the form loadBusinessTypes
        // compares against on the next visit.
        LoginPrefs.setBusinessType(this, PhoneUtils.roundToInt(businessTypeValue.getText().toString()));
        LoginPrefs.setBusinessTypeName(this, businessTypeName.getText().toString());
        PhoneUtils.setDataChangedResult(this);
        ToastUtils.createSuccessToast(BusinessTypeActivity.this, "业务类型设定完毕！", Toast.LENGTH_LONG, true).show();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until setHasBusinessType has stored true in saveBusinessType, so the
        // first visit can only be left by saving a type.
        if (LoginPrefs.getHasBusinessType(this)) {
            super.onBackPressed();
        }
    }
}
