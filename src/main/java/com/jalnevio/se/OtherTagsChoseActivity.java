/*
 * Lets the user pick tags across tag groups and hands the picks back to the caller. onCreate reads
 * the preselected ids and names from the intent. It then either opens a business-type screen first
 * (request 600) or calls reloadTags, which clears the layout and loads the groups on a worker
 * thread before rendering them on the UI thread. Each group view is tagged i + 100 and its
 * LabelsView i, and saveSelectedTags finds every group's selection through those tags. It returns
 * them with result code 505. Returns from the manager (506) or the type screen (600) with
 * DataChanged "Y" trigger a reload.
 */
package com.jalnevio.se;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.se.widget.LabelsView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import app.model.TagItem;

import app.dao.TagDao;

/**
选择其它标签页面

接收参数：
	(String)(ArrayList)SelectedTagIdList	[打开页面时]已选中的标签id列表
	(String)(ArrayList)SelectedTagNameList	[打开页面时]已选中的标签名称列表

返回参数：
	(String)(ArrayList)ReturnTagIdList		[点确定按钮时]已选中的标签id列表
	(String)(ArrayList)ReturnTagNameList	[点确定按钮时]已选中的标签名称列表
 */


public class OtherTagsChoseActivity extends AppCompatActivity
{
	private TagDao tagDao;
	private LinearLayout mainLayout;	//标签显示主界面
	/**
	 * Filled by tagDao.loadTagGroups on the worker thread. Each map must carry "id" and "name",
	 * which renderTagGroups reads with toString.
	 */
	private List<Map<String,Object>> groups = new ArrayList<>();	//标签组列表

	//这是接收和返回的数据项
	private ArrayList<String> selectedTagIds = new ArrayList<>(); //已选中的标签id列表
	private ArrayList<String> selectedTagNames = new ArrayList<>(); //已选中的标签名称列表

	/**
	 * Logged-in users get the tag manager with request 506. Others get a toast and LoginActivity
	 * with request 101, which has no case in onActivityResult.
	 */
	private void checkLoginAndOpenManager()
	{
		if(LoginPrefs.getHasLogin(OtherTagsChoseActivity.this))
		{//已经有用户登录，进入标签管理
			Intent intent;
			intent = new Intent( OtherTagsChoseActivity.this, OtherTagsManageActivity.class );
			startActivityForResult( intent, 506 );
		}
		else
		{//提示用户先登录
			ToastUtils.createInfoToast(OtherTagsChoseActivity.this, "请先登录您的账号！", Toast.LENGTH_SHORT, true).show();
    		Intent intent = new Intent();
    		intent.setClass( OtherTagsChoseActivity.this, LoginActivity.class );
    		startActivityForResult(intent, 101);
		}
	}

	//绘制所有标签组
	private void renderTagGroups()
	{
		try
		{
			// With no groups, nothing is drawn and the layout stays empty.
			if(groups.size() > 0)
			{
				LayoutInflater inflaater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View groupView;
				TextView tvTagTitle;
	            for (int i = 0; i < groups.size(); i++)
	            {
					groupView = inflaater.inflate( R.layout.item_other_tags, null );
					tvTagTitle = groupView.findViewById( R.id.tvTagTitle );
					LabelsView wordLabels = groupView.findViewById( R.id.labels );
					tvTagTitle.setText(groups.get(i).get("name").toString());
					// Group i's view gets tag i + 100 and its LabelsView gets tag i (group 0 is
					// 100 with labels 0). This lets saveSelectedTags tell them apart with
					// findViewWithTag, which matches boxed Integers by equals.
					wordLabels.setTag(i);
					List<TagItem> labdata = new ArrayList<>();
	        		// Label values load here on the UI thread, once per group, because
	        		// renderTagGroups is posted through runOnUiThread.
	        		tagDao.loadTagValues( labdata, groups.get(i).get("id").toString() );
					wordLabels.setLabels( labdata, new LabelsView.LabelTextProvider< TagItem >()
					{
						@Override
						public CharSequence getLabelText(TextView label, int position, TagItem label_data)
						{
							return label_data.getName();
						}
					} );
					//设置选中项
					List<Integer> locs = new ArrayList<>();
					// Preselection matches by id. For example, with selectedTagIds ["3"] and a
					// group whose labels have ids 2, 3 and 5, locs becomes [1].
					for(int k=0; k<labdata.size(); k++)
					{
						if(selectedTagIds.contains( labdata.get( k ).getId() ))
							locs.add( k );
					}
					wordLabels.setSelects( locs );
					groupView.setTag(i + 100);
					mainLayout.addView(groupView);
				}
			}
		}
		catch (Exception e)
		{}
	}

	//从数据库加载标签数据
	private void loadTagData()
	{
		// Runs on the worker thread from reloadTags. groups is read afterward only inside the
		// runOnUiThread block.
		tagDao.loadTagGroups( groups, String.valueOf(LoginPrefs.getBusinessType(OtherTagsChoseActivity.this)) );

		runOnUiThread( () -> {
			//绘制内容
			renderTagGroups();
		});
	}

	private void reloadTags()
	{
		// Old group views are removed on the UI thread before the load starts, so lookups by tag
		// cannot hit stale views after the reload.
		mainLayout.removeAllViews();

		new Thread(this::loadTagData).start();
	}

	private void loadInitialData()
	{
		tagDao = new TagDao(OtherTagsChoseActivity.this);

		//业务类型为0时，先弹出业务类型设置子画面
		if(LoginPrefs.getBusinessType(OtherTagsChoseActivity.this) == 0)
		{
			// With business type 0 no tags load yet; the reload waits until request 600 returns
			// with DataChanged "Y".
			Intent intent = new Intent();
			intent.setClass( OtherTagsChoseActivity.this, BusinessTypeActivity.class );
			startActivityForResult(intent, 600);
		}
		else
		{
			reloadTags();
		}
	}

	private void bindClickListeners()
	{
		//关闭按钮
		findViewById(R.id.ivClose).setOnClickListener(v -> {
			// 返回按钮
			finish();
		});

		//确定按钮
		findViewById(R.id.btnSave).setOnClickListener(v -> {
			if (PhoneUtils.isNotFastClick())
			{
				saveSelectedTags();
			}
		});

		findViewById(R.id.layConfig).setOnClickListener(v -> {
			if (PhoneUtils.isNotFastClick())
			{
				//点击了配置进入标签管理界面
				checkLoginAndOpenManager();
			}
		});
	}

	private void bindViews()
	{
		((TextView) findViewById(R.id.tvTitle)).setText("信息标签选择");
		mainLayout = findViewById(R.id.layMain);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_other_tags_chose);

		//初始化接收参数
		Intent intent = getIntent();
		// These replace the empty initial lists. renderTagGroups reads the ids for preselection,
		// and saveSelectedTags clears and refills these same list objects for the result.
		selectedTagIds = intent.getStringArrayListExtra("SelectedTagIdList");
		selectedTagNames = intent.getStringArrayListExtra("SelectedTagNameList");

		bindViews();
		bindClickListeners();

		loadInitialData();
	}

	//接收管理界面返回的“数据更新”信息，需要更新所有的标签
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A null bundle skips the reload for either request. Only requestCode is checked, and
		// resultCode is ignored.
		BaseBundle bundle = PhoneUtils.getIntentExtras(data);
		switch( requestCode )
		{
			case 506:
			{
				if (bundle != null && bundle.getString("DataChanged").equals("Y"))
					reloadTags();
				break;
			}
			case 600:
			{
				if (bundle != null && bundle.getString("DataChanged").equals("Y"))
					reloadTags();
				break;
			}
		}
	}

	//把已选中的标签组织起来返回给调用者
	private void saveSelectedTags()
	{
		// The result is rebuilt only from the rendered LabelsViews, so preselected ids that belong
		// to no current group are left out.
		selectedTagIds.clear();
		selectedTagNames.clear();
		//枚举所有标签组，找出所有选中的标签
		for (int i = 0; i < groups.size(); i++)
		{
			View layGroup = mainLayout.findViewWithTag(i + 100);
			LabelsView wordLabels = layGroup.findViewWithTag(i);
			List<TagItem> labdata = wordLabels.getSelectLabelDatas();
			//取出所有已选中的标签
			for(int j=0; j<labdata.size(); j++)
			{
				selectedTagIds.add(labdata.get(j).getId());
				selectedTagNames.add(labdata.get(j).getName());
			}
		}

		//返回给调用者已选中的数据
		Bundle bundle = new Bundle();
		bundle.putStringArrayList( "ReturnTagIdList", selectedTagIds );
		bundle.putStringArrayList( "ReturnTagNameList", selectedTagNames );

		Intent intent = new Intent();
		intent.putExtras(bundle);

		// The result code is 505 rather than RESULT_OK, so the caller has to match on 505.
		setResult(505, intent);
		finish();
	}
}
