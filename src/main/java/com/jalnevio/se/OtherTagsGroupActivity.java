/*
 * Creates a tag group or renames one, depending on the "Mode" extra. onCreate reads the mode
 * before bindViews, which picks the title from it. It then fills groupId and the input for
 * "ModeModify", or showIndex otherwise. saveGroup checks the trimmed name, writes through TagDao,
 * and on success sets the data-changed result before finishing.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import app.dao.TagDao;

import app.model.TagGroup;

/*
 * 新建或者编辑标签组子画面
 * 接收参数：
 * 	(String)Mode		ModeNew新建；ModeModify修改
 * 新建标签组接收参数：
 * 	(int)ShowIndex		新增标签前面的全部标签组数量
 *
 * 编辑标签组接收参数：
 *	(String)GroupId		标签组Id
 *	(String)GroupName	标签组名称
 * 
 * 返回参数：
 * 		DataChanged		启动数据变化返回信息
 */
public class OtherTagsGroupActivity extends AppCompatActivity
{
	private TagDao tagDao;

	private EditText nameInput;		//标签组名称输入框

	private TagGroup tagGroup;	//单个标签组对象

	private String mode = "";			//ModeNew：新建标签组，ModeModify：修改
	private String groupId;			//标签组id
	private String groupName;		//标签组名称
	private int showIndex;			//新增标签前面的全部标签组数量

	/**
	 * A blank name stops with a warning and keeps the screen open. Any mode other than "ModeNew"
	 * takes the rename branch.
	 */
	private void saveGroup()
	{
		String name = nameInput.getText().toString().trim();

		if(name.isEmpty())
		{
			ToastUtils.createWarningToast(OtherTagsGroupActivity.this, "请输入标签组名称！", Toast.LENGTH_SHORT, true).show();
			return;
		}

		if(mode.equals("ModeNew"))
		{//新增标签组
			tagGroup = new TagGroup();
			tagGroup.setName(name);
			// Places the new group after the existing ones. For example, ShowIndex 4 stores "5",
			// and a missing extra defaults to 1, which stores "2".
			tagGroup.setShowIndex(String.valueOf(showIndex+1));
			tagGroup.setBusinessId(String.valueOf(LoginPrefs.getBusinessType(OtherTagsGroupActivity.this)));

			//更新到数据库
			if(tagDao.addTagGroup(tagGroup))
			{
				// The data-changed result is set before finish, so it is attached when this
				// activity closes.
				PhoneUtils.setDataChangedResult( OtherTagsGroupActivity.this );

				finish();

				ToastUtils.createSuccessToast(OtherTagsGroupActivity.this, "新标签组添加成功！", Toast.LENGTH_LONG, true).show();
			}
			else
			{
				ToastUtils.createErrorToast(OtherTagsGroupActivity.this, "新标签组添加失败！", Toast.LENGTH_LONG, true).show();
			}
		}
		else
		{//修改标签组名称
			tagGroup = tagDao.getTagGroup( groupId );
			// An unchanged name finishes without a database write and without setting a result.
			if(!name.equals( tagGroup.getName() ))
			{//有标签组名称变更
				tagGroup.setName(name);

				//更新到数据库
				if(tagDao.updateTagGroup(tagGroup))
				{
					PhoneUtils.setDataChangedResult( OtherTagsGroupActivity.this );
					
					finish();

					ToastUtils.createSuccessToast(OtherTagsGroupActivity.this, "标签组名称更新成功！", Toast.LENGTH_LONG, true).show();
				}
				else
				{
					ToastUtils.createErrorToast(OtherTagsGroupActivity.this, "标签组名称更新失败！", Toast.LENGTH_LONG, true).show();
				}
			}
			else
			{//没有变化就无需更新
				finish();
			}
		}
	}

	private void bindClickListeners()
	{
		findViewById(R.id.tvCancel).setOnClickListener(v -> {
			// 返回按钮
			finish();
		});

		findViewById(R.id.tvOk).setOnClickListener(v -> {
			if (PhoneUtils.isNotFastClick())
			{
				saveGroup();
			}
		});
	}

	private void bindViews()
	{
		TextView title = findViewById(R.id.tvTitle);
		nameInput = findViewById(R.id.etName);

		if(mode.equals("ModeNew"))
			title.setText("新建标签组");
		else
			title.setText("修改标签组名");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_other_tags_group);

		Intent intent = getIntent();

		// mode must be read before bindViews, because the title depends on it.
		mode = intent.getStringExtra("Mode");
		tagDao = new TagDao(OtherTagsGroupActivity.this);

		bindViews();
		bindClickListeners();

		if(mode.equals("ModeModify"))
		{
			groupId = intent.getStringExtra("GroupId");
			groupName = intent.getStringExtra("GroupName");
			nameInput.setText(groupName);
		}
		else
		{
			// Read only in new mode; 1 is used when the extra is missing.
			showIndex = intent.getIntExtra("ShowIndex", 1);
		}
	}
}
