/*
 * Lets the user keep a list of frequently used text snippets in a text file on external storage
 * and pick one to hand back to the calling activity. onCreate reads the "Type" extra, wires the
 * views, then either requests the all-files storage permission at once or first shows a rationale
 * dialog. Once permission is granted, a bundled default file is copied out if missing and
 * loadContent fills the editor. loadContent and saveContent both turn the editor text into the
 * shared lines array through removeDuplicateLines, then call refreshList to rebuild items and the
 * list.
 */
package com.jalnevio.se;

import app.loading.MessageDialog;
import app.util2.FileUtils;
import app.util2.PhoneUtils;
import app.util2.SettingsStore;
import app.util2.ToastUtils;

import adapter.ItemListAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 常用文本选择列表
 */
public class ChoiceQuickActivity extends AppCompatActivity {
    //类型
    private String callType = "";
    //存储文本列表
    private String[] lines;
    /**
     * Both directories resolve to the same folder, so the two lists differ only by file name and
     * callType decides which file is read and written.
     */
    static public final String typeCallDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/配置文件/";
    static public final String followTextDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/配置文件/";

    private TextView titleView;
    private EditText contentEdit;
    private RadioGroup modeGroup;
    private RadioButton editModeButton;
    private RadioButton listModeButton;
    /**
     * editLayout and resultLayout are toggled as a pair by the mode radio group: edit mode shows
     * only the editor and Save, list mode shows only the result area.
     */
    private View editLayout;
    private View resultLayout;
    private View noDataLayout;
    private ListView selectList;
    private View saveButton;

    //region 授权

    //获取储存权限授权
    private void requestStoragePermission() {
        // The grant callback is what first fills the screen, since loadContent is reached only
        // from onGranted here and from onActivityResult.
        XXPermissions.with(this)
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        try {
                            //文件夹如果没有创建，则创建文件夹，防止复制文件报错
                            String tempName = typeCallDir + "电话小结常用文本.txt";
                            // The folder must exist before the FileOutputStream is opened, because
                            // the stream does not create missing parent directories.
                            File file = new File(typeCallDir);
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            File quickFile = new File(tempName);
                            // The bundled default is copied only when the file is absent, so a
                            // list the user has already edited is not overwritten on later visits.
                            if (!quickFile.exists()) {
                                InputStream inputStream = getResources().openRawResource(R.raw.quick_choice);
                                FileOutputStream fileOutputStream = new FileOutputStream(tempName);

                                byte[] buffer = new byte[8192];
                                int len;
                                // read returns -1 at end of stream, which ends the loop, and each
                                // pass writes only the len bytes actually filled rather than the
                                // whole 8192-byte buffer.
                                while ((len = inputStream.read(buffer)) > 0) {
                                    fileOutputStream.write(buffer, 0, len);
                                }
                                fileOutputStream.close();
                                inputStream.close();
                            }
                            // Same seeding step for the follow-up list, copied from a different
                            // raw resource.
                            tempName = followTextDir + "跟进记录常用文本.txt";
                            file = new File(followTextDir);
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            quickFile = new File(tempName);
                            if (!quickFile.exists()) {
                                InputStream inputStream = getResources().openRawResource(R.raw.willing_choice);
                                FileOutputStream fileOutputStream = new FileOutputStream(tempName);

                                byte[] buffer = new byte[8192];
                                int len;
                                while ((len = inputStream.read(buffer)) > 0) {
                                    fileOutputStream.write(buffer, 0, len);
                                }
                                fileOutputStream.close();
                                inputStream.close();
                            }
                            // Runs after both files have been ensured, so loadContent finds
                            // whichever one callType selects.
                            loadContent();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        //如果是被永久拒绝
                        if (never) {
                            // The stored "Never" is read back by the rationale dialog, which then
                            // opens the MyPermission screen instead of asking through the library
                            // again.
                            SettingsStore.putString(ChoiceQuickActivity.this, "Storage", "Never");
                        } else {
                            SettingsStore.putString(ChoiceQuickActivity.this, "Storage", "False");
                        }
                        // Whichever denial kind is recorded, the dialog shown next closes the
                        // activity.
                        showPermissionDeniedDialog();
                    }
                });

    }

    //endregion


    //region 事件


    //activity返回时，刷新数据
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 702 is the request code used when launching MyPermission, and the permission is checked
        // again because coming back from that screen does not mean it was granted.
        if (requestCode == 702 && XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            //具备储存权限，加载配置文件
            loadContent();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_quick);

        //加载参数
        callType = this.getIntent().getStringExtra("Type");

        initViews();
        setupListeners();
        //权限授权
        if (XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            requestStoragePermission();
        } else {
            showPermissionRationaleDialog();
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        titleView = findViewById(R.id.tvTitle);
        contentEdit = findViewById(R.id.etContent);
        modeGroup = findViewById(R.id.rgMode);
        editLayout = findViewById(R.id.layEdit);
        saveButton = findViewById(R.id.btnSave);
        resultLayout = findViewById(R.id.layResult);
        noDataLayout = findViewById(R.id.layNoData);
        selectList = findViewById(R.id.lvSelect);

        editModeButton = findViewById(R.id.rdModeEdit);
        listModeButton = findViewById(R.id.rdModeList);

        // The screen starts in list mode with the editor hidden; refreshList switches to edit mode
        // when there are no lines.
        editLayout.setVisibility(View.GONE);
    }

    private void setupListeners() {
        //关闭
        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checking a radio button in code, as refreshList and saveContent do, also fires
                // this listener, so those calls switch the layouts as well.
                switch (checkedId) {
                    case R.id.rdModeEdit:
                        editLayout.setVisibility(View.VISIBLE);
                        resultLayout.setVisibility(View.GONE);
                        break;
                    case R.id.rdModeList:
                        editLayout.setVisibility(View.GONE);
                        resultLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    saveContent();
                }
            }
        });

    }

    //region 加载数据

    /**
     * 加载文本内容
     */
    private void loadContent() {
        File file;
        // Both branches set the same title and differ only in which file feeds the editor; a
        // missing file leaves the editor's current text as it was.
        if (callType.equals("TypeCall")) {
            titleView.setText("常用内容快速选择");
            //打开文件
            file = new File(typeCallDir + "电话小结常用文本.txt");

            if (file.exists()) {
                String content = FileUtils.readTextFile(file).trim();
                contentEdit.setText(content);
            }
        } else {
            titleView.setText("常用内容快速选择");
            //打开文件
            file = new File(followTextDir + "跟进记录常用文本.txt");
            if (file.exists()) {
                String content = FileUtils.readTextFile(file).trim();
                contentEdit.setText(content);
            }
        }
        //去重，并加载列表
        lines = contentEdit.getText().toString().replaceAll("\r\n", "\r").
                replaceAll("\n\r", "\r").replaceAll("\n", "\r").split("\r");

        // Splitting on the normalised "\r" can leave blank or repeated entries: "a\r\n\r\na"
        // becomes "a\r\ra" and then ["a","","a"], which this call reduces to ["a"] before the list
        // is built.
        lines = removeDuplicateLines(lines);
        refreshList();
    }

    /**
     * 去重复
     *
     * @param inString String[]
     * @return String[]
     */
    private String[] removeDuplicateLines(String[] inString) {
        for (String s : inString) {
            System.out.print(s + " ");
        }
        // Lines keep the order in which they first appear; contains scans the whole list, so the
        // cost grows with the square of the line count.
        List<String> arr = new ArrayList<>();

        for (int i = 0; i < inString.length; i++) {
            // Each line is trimmed before both the emptiness check and the duplicate check, so "
            // a" and "a " count as one entry and whitespace-only lines are dropped; for example ["
            // a","a ",""," b"] yields ["a","b"].
            String line = inString[i].trim();
            if (line.length() > 0) {
                if (!arr.contains(line)) {
                    arr.add(line);
                }
            }
        }
        // If no line is non-blank, the method returns a zero-length array instead of null, and the
        // length checks in refreshList and saveContent depend on that.
        String[] lines = new String[0];
        if (arr.size() > 0) {
            // toArray fills the given one-slot array when there is exactly one line and allocates
            // a new array of the right size otherwise, so the result length always equals
            // arr.size().
            lines = arr.toArray(new String[1]);
        }
        return lines;
    }

    //endregion

    //region 文本编辑及保存


    /**
     * 保存文本内容
     */
    private void saveContent() {
        //拷贝content保存
        String content = contentEdit.getText().toString().replaceAll("\r\n", "\r").replaceAll("\n\r", "\r").replaceAll("\n", "\r");
        // Uses the same line-ending normalisation as loadContent, so the saved text matches what
        // the list shows.
        lines = content.split("\r");
        //去重并重新保存
        if (lines != null && lines.length > 0) {
            lines = removeDuplicateLines(lines);
            StringBuffer strBuilder = new StringBuffer();
            // Entries are rejoined with "\r" only between them, so the written file has no
            // trailing separator; for example ["a","b"] becomes "a\rb".
            for (int i = 0; i < lines.length; i++) {
                strBuilder.append(lines[i]);
                if (i < lines.length - 1) {
                    strBuilder.append("\r");
                }
            }
            content = strBuilder.toString();
        }

        if (callType.equals("TypeCall")) {
            //将原文本保存
            FileUtils.writeTextFile(content, typeCallDir, "电话小结常用文本.txt");
        } else {
            //将原文本保存
            FileUtils.writeTextFile(content, followTextDir, "跟进记录常用文本.txt");
        }
        // refreshList runs before the radio check, and for an empty list it has already selected
        // edit mode.
        refreshList();
        if (lines.length > 0) {
            // Checking list mode fires the radio listener, which hides the editor and shows the
            // refreshed list.
            listModeButton.setChecked(true);
            ToastUtils.createSuccessToast(this, "常用内容保存成功，您可以选择您要的内容！", Toast.LENGTH_SHORT, true).show();
        } else {
            ToastUtils.createSuccessToast(this, "常用内容已清除！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * 刷新列表
     */
    private void refreshList() {
        // With zero lines the user is sent to the editor to add text; the modeGroup listener does
        // the actual view switching.
        if (lines.length == 0) {
            editModeButton.setChecked(true);
        }
        // items is refilled from lines on every call and a new adapter is set, so the rows always
        // mirror the current lines array.
        items.clear();
        if (lines.length == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            selectList.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.GONE);
            selectList.setVisibility(View.VISIBLE);

            int iconDeleteResourceId = R.mipmap.cross;
            HashMap<String, Object> itemHashMap;
            //逐个增加
            for (String item : lines) {
                itemHashMap = new HashMap<>();
                // The click handler below reads the text back from "ListItemTitle"; the same text
                // also goes under "ListItemId", and removeDuplicateLines keeps any two rows from
                // sharing it.
                itemHashMap.put("ListItemImage", iconDeleteResourceId);
                itemHashMap.put("ListItemTitle", item);
                itemHashMap.put("ListItemId", item);
                items.add(itemHashMap);
            }
            ItemListAdapter adapter = new ItemListAdapter(this, items);
            selectList.setAdapter(adapter);

            //绑定列表点击事件，点击后选择内容，并返回
            selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                    HashMap<String, Object> type = (HashMap<String, Object>) adapterView.getItemAtPosition(pos);
                    String value = type.get("ListItemTitle").toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("ResultChoice", value);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    // The caller receives the picked text as result code 300 with the
                    // "ResultChoice" extra, and finishing returns control to it.
                    ChoiceQuickActivity.this.setResult(300, intent);
                    ChoiceQuickActivity.this.finish();
                }
            });
        }
    }

    //endregion


    //region 对话框

    private void showPermissionDeniedDialog() {
        // The dialog cannot be cancelled, so the only way out is the close button, which also
        // finishes the activity because nothing can load without storage access.
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("您未同意存储访问权限，无法加载配置文件。\n" +
                "您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCancelable(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //退出
                finish();
            }
        });
        builder.create().show();
    }

    //权限申请弹框
    private void showPermissionRationaleDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("电话小结快速填写，需要开启手机存储读写的授权。");
        builder.setCancelable(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Branches on the value written by onDenied: "Never" opens MyPermission for
                // request 702, which onActivityResult handles, and any other stored value asks
                // again through the library.
                if (SettingsStore.getString(ChoiceQuickActivity.this, "Storage").equals("Never")) {
                    Intent intent = new Intent(ChoiceQuickActivity.this, MyPermission.class);
                    intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以加载配置文件！");
                    startActivityForResult(intent, 702);
                } else {
                    requestStoragePermission();
                }
            }
        });
        // Declining closes the activity without loading anything.
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }


    //data
    private List<Map<String, Object>> items = new ArrayList<>();

    //endregion

}
