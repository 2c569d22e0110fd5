/*
 * Shows the tag groups of the stored business type as cards, each listing its tag values, and
 * sends every edit to another screen or to a confirmation dialog. onCreate finds the views, binds
 * the listeners, then either opens BusinessTypeActivity when the business type is 0 or loads the
 * tags. Loading queries the groups on a worker thread and posts rendering back to the UI thread,
 * which inflates one card per group and fills its LabelsView. Any change made here, or reported
 * back by a child screen with DataChanged "Y", marks this screen's own result as changed and
 * reloads the list.
 */
package com.jalnevio.se;

import app.loading.MenuDialog;
import app.loading.MessageDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dao.TagDao;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import com.jalnevio.se.widget.LabelsView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.model.TagItem;

public class OtherTagsManageActivity extends AppCompatActivity {

    private TextView industryText;
    private LinearLayout tagContainer;
    private FloatingActionButton addButton;

    private TagDao tagManager;
    /**
     * Filled by TagDao.loadTagGroups on the worker thread and read by renderTagGroups on the UI
     * thread; each map is read by the keys name, id and show_index.
     */
    private List<Map<String, Object>> tagGroups = new ArrayList();
    /**
     * Set to 0 in onCreate and overwritten for each rendered group, so after a render it holds the
     * show_index of the last group, e.g. 5 for groups with show_index 1, 2 and 5; it is sent as
     * ShowIndex when creating a new group.
     */
    private int showIndex;

    /**
     * Refreshes the industry label and removes the existing cards so the next render does not add
     * to old views, then starts the load on a new thread; called from initData, after deletions
     * and after a child screen reports a change.
     */
    private void reloadTags() {
        industryText.setText("所属行业：" + LoginPrefs.getBusinessTypeName(this));
        tagContainer.removeAllViews();
        new Thread(() -> loadTagGroups()).start();
    }

    private void initViews() {
        ((TextView)findViewById(R.id.tvTitle)).setText("自定义标签设置");
        industryText = (TextView)findViewById(R.id.tvChange);
        tagContainer = (LinearLayout)findViewById(R.id.layMain);
        addButton = (FloatingActionButton)findViewById(R.id.fabAdd);
    }

    private void initData() {
        tagManager = new TagDao(this);
        // When the stored business type is 0, tags are not loaded here; the picker opens with
        // request 600 and onActivityResult reloads once it returns DataChanged Y.
        if (LoginPrefs.getBusinessType(this) == 0) {
            Intent intent = new Intent();
            intent.setClass(this, BusinessTypeActivity.class);
            startActivityForResult(intent, 600);
        } else {
            reloadTags();
        }
    }

    private void bindListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        industryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(OtherTagsManageActivity.this, BusinessTypeActivity.class);
                    startActivityForResult(intent, 600);
                }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(OtherTagsManageActivity.this, OtherTagsGroupActivity.class);
                    // A new group receives the last rendered group's show_index, so the value
                    // depends on renderTagGroups having run; before any render it is 0.
                    intent.putExtra("Mode", "ModeNew");
                    intent.putExtra("ShowIndex", showIndex);
                    startActivityForResult(intent, 507);
                }
            }
        });
    }

    private void showDeleteGroupDialog(String tagGroupId, String tagGroupName) {
        MessageDialog.MessageDialogBuilder messageDialogBuilder = new MessageDialog.MessageDialogBuilder(OtherTagsManageActivity.this);
        messageDialogBuilder.setMessage("请确认是否删除标签组“" + tagGroupName + "”？\n确认后，该标签组下所有内容均会删除\n删除后，数据将无法恢复");
        // Only the positive button deletes, through onDeleteGroupConfirmed; the negative button
        // just dismisses and leaves the data untouched.
        messageDialogBuilder.setPositiveButton("确认", (dialog, which) -> onDeleteGroupConfirmed(tagGroupId, dialog, which));
        messageDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        messageDialogBuilder.create().show();
    }

    /**
     * Deletes the group through TagDao on the calling thread, marks the result so the launching
     * screen sees a change, then reloads the list.
     */
    private void onDeleteGroupConfirmed(String tagGroupId, DialogInterface dialog, int which) {
        tagManager.deleteTagGroup(tagGroupId);
        ToastUtils.createSuccessToast(this, "标签组删除成功！", Toast.LENGTH_LONG, true).show();
        PhoneUtils.setDataChangedResult(this);
        reloadTags();
    }

    private void showDeleteTagDialog(String tagId, String tagName) {
        MessageDialog.MessageDialogBuilder messageDialogBuilder = new MessageDialog.MessageDialogBuilder(OtherTagsManageActivity.this);
        messageDialogBuilder.setMessage("请确认是否删除标签“" + tagName + "”？\n删除后，数据将无法恢复");
        messageDialogBuilder.setPositiveButton("确认", (dialog, which) -> onDeleteTagConfirmed(tagId, dialog, which));
        messageDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        messageDialogBuilder.create().show();
    }

    /**
     * Same sequence as group deletion, for a single tag value.
     */
    private void onDeleteTagConfirmed(String tagId, DialogInterface dialog, int which) {
        tagManager.deleteTagValue(tagId);
        ToastUtils.createSuccessToast(this, "标签删除成功！", Toast.LENGTH_LONG, true).show();
        PhoneUtils.setDataChangedResult(this);
        reloadTags();
    }

    /**
     * Runs on the UI thread once loadTagGroups has filled tagGroups; with an empty list no card is
     * added.
     */
    private void renderTagGroups() {
        try {
            if (tagGroups.size() > 0) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View itemView;
                for (int i = 0; i < tagGroups.size(); i++) {
                    itemView = inflater.inflate(R.layout.item_other_tags_edit, null);

                    TextView tagGroupName = (TextView) itemView.findViewById(R.id.tvTagTitle);
                    View addTagButton = itemView.findViewById(R.id.ivAdd);
                    LabelsView labelsView = (LabelsView) itemView.findViewById(R.id.labels);

                    tagGroupName.setText(tagGroups.get(i).get("name").toString());
                    // The group id is kept as the title view's tag, and the group menu and the
                    // add-tag button read it back from there, so each action on a card uses that
                    // card's group id.
                    tagGroupName.setTag(tagGroups.get(i).get("id").toString());

                    showIndex = PhoneUtils.roundToInt(tagGroups.get(i).get("show_index").toString());

                    labelsView.setTag(i);

                    ArrayList tagValues = new ArrayList();
                    // Values for this group are queried here, one query per group, into a fresh
                    // list that setLabels shows by each TagItem's name.
                    tagManager.loadTagValues(tagValues, tagGroups.get(i).get("id").toString());
                    labelsView.setLabels(tagValues, new LabelsView.LabelTextProvider<TagItem>() {
                        @Override
                        public CharSequence getLabelText(TextView label, int position, TagItem tagItem) {
                            return tagItem.getName();
                        }
                    });
                    labelsView.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
                        @Override
                        public void onLabelClick(TextView label, Object data, int position) {
                            if (PhoneUtils.isNotFastClick()) {
                                TagItem tagItem = (TagItem) data;
                                new MenuDialog.Builder(OtherTagsManageActivity.this)
                                        .setItems(new String[]{"修改标签“" + tagItem.getName() + "”", "删除标签“" + tagItem.getName() + "”"}, (dialog, position2) -> handleValueAction(tagItem, dialog, position2))
                                        .setCancelButton(R.string.dialog_cancel, (dialog, position2) -> ignoreDialog(dialog, position2))
                                        .create().show();
                            }
                        }

                        // Menu position 0 opens OtherTagsValueActivity in ModeModify with the
                        // value's id and name under request 508; position 1 asks for delete
                        // confirmation; any other position is ignored.
                        private void handleValueAction(TagItem tagItem, DialogInterface dialog, int position) {

                            if (position == 0) {
                                Intent intent = new Intent();
                                intent.setClass(OtherTagsManageActivity.this, OtherTagsValueActivity.class);
                                intent.putExtra("Mode", "ModeModify");
                                intent.putExtra("ValueId", tagItem.getId());
                                intent.putExtra("ValueName", tagItem.getName());
                                startActivityForResult(intent, 508);
                            } else if (position == 1) {
                                showDeleteTagDialog(tagItem.getId(), tagItem.getName());
                            }
                        }

                        // The cancel handler takes no action of its own.
                        private void ignoreDialog(DialogInterface dialog, int position) {
                            return;
                        }
                    });

                    tagGroupName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (PhoneUtils.isNotFastClick()) {
                                new MenuDialog.Builder(OtherTagsManageActivity.this)
                                        .setItems(new String[]{"修改标签组“" + tagGroupName.getText().toString() + "”", "删除标签组“" + tagGroupName.getText().toString() + "”"}, (dialog, position) -> handleGroupAction(tagGroupName, dialog, position))
                                        .setCancelButton(R.string.dialog_cancel, (dialog, position) -> ignoreDialog(dialog, position))
                                        .create().show();
                            }
                        }

                        // Position 0 opens OtherTagsGroupActivity in ModeModify with the card's
                        // group id and name under request 507; position 1 asks for delete
                        // confirmation.
                        private void handleGroupAction(TextView tagGroupName, DialogInterface dialog, int position) {

                            if (position == 0) {
                                Intent intent = new Intent();
                                intent.setClass(OtherTagsManageActivity.this, OtherTagsGroupActivity.class);
                                intent.putExtra("Mode", "ModeModify");
                                intent.putExtra("GroupId", tagGroupName.getTag().toString());
                                intent.putExtra("GroupName", tagGroupName.getText().toString());
                                startActivityForResult(intent, 507);
                            } else if (position == 1) {
                                showDeleteGroupDialog(tagGroupName.getTag().toString(), tagGroupName.getText().toString());
                            }
                        }

                        private void ignoreDialog(DialogInterface dialog, int position) {
                            return;
                        }
                    });

                    // Opens OtherTagsValueActivity in ModeNew with this card's group id under
                    // request 508, so the new value is attached to that group.
                    addTagButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (PhoneUtils.isNotFastClick()) {
                                Intent intent = new Intent();
                                intent.setClass(OtherTagsManageActivity.this, OtherTagsValueActivity.class);
                                intent.putExtra("Mode", "ModeNew");
                                intent.putExtra("GroupId", tagGroupName.getTag().toString());
                                startActivityForResult(intent, 508);
                            }
                        }
                    });

                    // Card i is tagged i + 100, e.g. the first card 100 and the third 102.
                    itemView.setTag(i + 100);
                    tagContainer.addView(itemView);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the worker thread started by reloadTags: fills tagGroups for the stored business
     * type, passed as a string, then hands rendering to the UI thread, since views may only be
     * touched there.
     */
    private void loadTagGroups() {
        tagManager.loadTagGroups(tagGroups, String.valueOf(LoginPrefs.getBusinessType(this)));

        runOnUiThread(() -> renderTagGroups());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        BaseBundle extras = PhoneUtils.getIntentExtras(intent);
        // Requests 600 (business type picker), 507 (group editor) and 508 (value editor) are
        // handled alike: only extras whose DataChanged equals Y pass the change flag up and reload
        // the list, while a return without extras leaves the screen as is.
        if (requestCode == 600) {
            if (extras != null && extras.getString("DataChanged").equals("Y")) {
                PhoneUtils.setDataChangedResult(this);
                reloadTags();
            }
        } else if (requestCode == 507) {
            if (extras != null && extras.getString("DataChanged").equals("Y")) {
                PhoneUtils.setDataChangedResult(this);
                reloadTags();
            }
        } else if (requestCode == 508 && extras != null && extras.getString("DataChanged").equals("Y")) {
            PhoneUtils.setDataChangedResult(this);
            reloadTags();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_tags_manage);

        // With showIndex at 0, a new group created before any render sends ShowIndex 0.
        showIndex = 0;

        // Views must be found before bindListeners attaches to them, and initData may reload at
        // once, which needs industryText and tagContainer set.
        initViews();
        bindListeners();
        initData();
    }
}
