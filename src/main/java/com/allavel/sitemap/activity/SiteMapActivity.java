/*
 * Main grid of site categories for one site type, read from the "sitetype" extra (default 4).
 * onResume calls getData when the grid is empty. getData starts a worker thread that takes the
 * cached list for that type from SiteInfoDataService, or fetches one, stores it in categoryList
 * and sends a message to viewUpdateHandler. The handler refills the adapter on the UI thread or
 * shows a network toast. Tapping a cell or its button opens CategoryActivity with position and
 * sitetype, and CategoryActivity reads the same shared list by that index.
 */
package com.allavel.sitemap.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.AppActiveUtil;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.UpdateUtil;
import com.allavel.ksfamily.KSApp;
import com.allavel.other.KSAboutActivity;
import com.allavel.other.KSHelpActivity;
import com.allavel.sitemap.R;
import com.allavel.sitemap.entity.Category;
import com.allavel.sitemap.service.SiteInfoDataService;

import java.util.ArrayList;
import java.util.List;

public class SiteMapActivity extends Activity {
	
	/**
	 * Read from a string resource in onCreate and passed to every SiteInfoDataService.getData
	 * fetch.
	 */
	private String sitemapIF = null;
	/**
	 * Written by the worker thread in getData and read by viewUpdateHandler after the worker's
	 * message arrives.
	 */
	private List<Category> categoryList = null;
	/**
	 * Message codes for viewUpdateHandler; the worker sends MSG_REFRESH_LIST when it has a list
	 * and MSG_NETWORK_PROBLEM when the list is null.
	 */
	private final int MSG_LIST = 0;
	private final int MSG_REFRESH_LIST = 1;
	private final int MSG_NETWORK_PROBLEM = 2;
	private ArrayAdapter<Category> adapter;
	/**
	 * True while a load is running; set in getData and cleared by viewUpdateHandler after it
	 * handles any message.
	 */
	private boolean isGettingData = false;
	private int sitetype = 0;
	private Context _context = null;
	/**
	 * Static counter for the press-back-twice check: 0 means the next back press only warns, 1
	 * lets it through. onResume resets it.
	 */
	private static int eventRepeatCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.sitemap_activity);
        
        NavigationBar.setup(this);
        
        _context = this;
        // The default of 4 matches NavigationBar's starting section, the app list.
        sitetype = getIntent().getIntExtra("sitetype", 4);
        GridView gridView = (GridView)findViewById(R.id.siteMapGrid);
        sitemapIF = getString(R.string.sitemapIF);
        List<Category> clist = new ArrayList<Category>();
    	// The adapter starts empty so that onResume sees a count of 0 and starts the first load.
    	adapter = new SiteMapAdapter(this, R.layout.sitemap_gridview_item, clist);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Log.v("onItemClick", "onItemClick.....");
				Intent intent = new Intent();
				intent.setClass(v.getContext(), CategoryActivity.class);
				// Grid positions match indexes in the shared list, because the handler adds
				// categoryList in order after clearing, and CategoryActivity picks that list again
				// from sitetype.
				intent.putExtra("position", position);
				intent.putExtra("sitetype", sitetype);
				startActivity(intent);
			}
        });
	}
	
	/**
	 * 重启活动
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * 恢复活动
	 */
	@Override
	protected void onResume() {
		// Reset so the first back press after returning to this screen warns again instead of
		// leaving.
		eventRepeatCount = 0;
        // Loading only when empty means coming back from CategoryActivity keeps the grid without
        // fetching again.
        if (adapter.getCount()==0) {
        	// 列表为空，取得分类数据
        	getData(false);
        }
      //检查更新
        UpdateUtil.checkUpdate(this);
		//Activate App
		AppActiveUtil.appActive(this, this.getString(R.string.partner));
		
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}
	
	/**
     * 更新UI的消息处理器
     */
    Handler viewUpdateHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg){
			LinearLayout progressBar = (LinearLayout)findViewById(R.id.progressBar);
    		switch(msg.what) {
    		// No break: a refresh clears the adapter and then falls through to the MSG_LIST code,
    		// which adds the new categories.
    		case (MSG_REFRESH_LIST):
    			adapter.clear();
    		case (MSG_LIST):
            	// The progress bar is hidden here only when a list arrived; for a null list the
            	// empty-count check below hides it.
            	if (categoryList != null) {
	                for (int i=0; i < categoryList.size(); i++) {
	                	// 创建列表项
	                	adapter.add(categoryList.get(i));
	                }
	                progressBar.setVisibility(View.GONE);
    			}
            	// Called even when nothing was added, so the grid redraws after the clear above.
            	adapter.notifyDataSetChanged();
	          	break;
    		case MSG_NETWORK_PROBLEM:
    			progressBar.setVisibility(View.GONE);
    			Toast.makeText(SiteMapActivity.this, 
    					getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
    			break;
    		}
    		
    		// When nothing was added, the progress bar is hidden and the empty view, if the
    		// layout has one, gets the no-data text.
    		if (adapter.getCount() == 0) {
    			progressBar.setVisibility(View.GONE);
        		TextView emptyStatusView = (TextView)findViewById(android.R.id.empty);
        		if (emptyStatusView != null) {
        			emptyStatusView.setText(getString(R.string.nodata));
        		}
        	}
            // Cleared for every message, success or failure, so a later getData call can start a
            // new thread.
            isGettingData = false;
            super.handleMessage(msg);
        }
    };
    
    /**
     * 取得站点分类数据
     * @param refresh - 是否重新取得
     */
    protected synchronized void getData(final boolean refresh){
    	// Checked and set inside the synchronized method, so only the first of several calls
    	// starts a thread until the handler clears the flag.
    	if (!isGettingData) {
    		isGettingData = true;
	        new Thread() {
	        	@Override
	        	public void run() {
	        		// A refresh always fetches; otherwise the cached list for the type is tried
	        		// first.
	        		if (refresh) {
	        			categoryList = SiteInfoDataService.getData(sitemapIF, sitetype);
	        		} else {
	        			if (sitetype == 2) {
	        				categoryList = SiteInfoDataService.categoryList4WEB;
	        			} else if (sitetype == 4){
	        				categoryList = SiteInfoDataService.categoryList4APP;
	        			} else {
	        				categoryList = SiteInfoDataService.categoryList;
	        			}
	        			// An empty cache counts as missing: a cached list of size 0 leads to a
	        			// fetch just as null does.
	        			if (categoryList == null || categoryList.size() == 0) {
	        				categoryList = SiteInfoDataService.getData(sitemapIF, sitetype);
	        			}
	        		}
	            	// Only null is treated as a network failure; an empty list is sent as a
	            	// refresh, so the handler clears the grid and shows the no-data text.
	            	if (categoryList == null) {
	        			Message m = Message.obtain(viewUpdateHandler);
	        			m.what = MSG_NETWORK_PROBLEM;
						m.sendToTarget();
	            	} else {
	            		Message m = Message.obtain(viewUpdateHandler);
	        			m.what = MSG_REFRESH_LIST;
						m.sendToTarget();
	            	}
	        	}
	        }.start();
    	}
    }
	
	/**
	 * 转换站点名称
	 * @param title - 站点名称
	 * @return - 转换后的站点名称
	 */
	private String convertSiteTitle(String title) {
		// Titles over 20 characters are cut to 20 plus "...", so a 25-character name shows as 23
		// characters; null is returned as null.
		if (title == null)
			return null;
        if (title.length() > 20) {// >20后强行分隔
        	return title.substring(0, 20) + "...";
        } 
        return title;
	}
	
	private class SiteMapAdapter extends ArrayAdapter<Category> {

		public SiteMapAdapter(Context context, int textViewResourceId,
				List<Category> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
	        // A recycled cell is filled again; a new one is inflated only when none is offered.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.sitemap_gridview_item, null);
	        }
	        Category category = getItem(position);
	        if (category != null) {
	        	Button categoryBTN = (Button)v.findViewById(R.id.category);
	        	TextView siteInfo1TV = (TextView)v.findViewById(R.id.siteinfo1);
	        	TextView siteInfo2TV = (TextView)v.findViewById(R.id.siteinfo2);
	        	TextView siteInfo3TV = (TextView)v.findViewById(R.id.siteinfo3);
	        	categoryBTN.setText(category.getName());
	        	// The same launch as the grid's item click, so a tap on the category button also
	        	// opens CategoryActivity for this position.
	        	categoryBTN.setOnClickListener(new View.OnClickListener(){
	    			@Override
	    			public void onClick(View v) {
	    				Intent intent = new Intent();
	    				intent.setClass(v.getContext(), CategoryActivity.class);
	    				intent.putExtra("position", position);
	    				intent.putExtra("sitetype", sitetype);
	    				startActivity(intent);
	    			}});
	        	// The cell shows the first three sites, its last lines empty for a category with fewer.
	        	// The URL and name go into the HTML unescaped.
	        	siteInfo1TV.setText(Html.fromHtml("<a href='"
	        			+ category.getSiteInfoList().get(0).getSiteUrl() + "'>"
	        			+ convertSiteTitle(category.getSiteInfoList().get(0).getSiteName()) + "</a>"));
	        	// LinkMovementMethod makes the anchor in the text tappable, so a tap on a site
	        	// link follows its URL.
	        	siteInfo1TV.setMovementMethod(LinkMovementMethod.getInstance());
	        	// The first site is read without a size check, so every category must hold at
	        	// least one site; the second and third lines become empty when the list has fewer.
	        	siteInfo2TV.setText(category.getSiteInfoList().size() < 2 ? "" : Html.fromHtml("<a href='"
	        			+ category.getSiteInfoList().get(1).getSiteUrl() + "'>"
	        			+ convertSiteTitle(category.getSiteInfoList().get(1).getSiteName()) + "</a>"));
	        	siteInfo2TV.setMovementMethod(LinkMovementMethod.getInstance());
	        	siteInfo3TV.setText(category.getSiteInfoList().size() < 3 ? "" : Html.fromHtml("<a href='"
	        			+ category.getSiteInfoList().get(2).getSiteUrl() + "'>"
	        			+ convertSiteTitle(category.getSiteInfoList().get(2).getSiteName()) + "</a>"));
	        	siteInfo3TV.setMovementMethod(LinkMovementMethod.getInstance());
	        }
	        return v;
		}
	}
	
	//*******************************************菜单处理 Start*******************************************//
	View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SiteMapActivity.this.finish();
		}
	};
	
	/**
	 * Forces a fresh fetch through getData(true); it does nothing while a load is already running.
	 */
	View.OnClickListener refreshListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getData(true);
		}
	};
	
	View.OnClickListener ksaboutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//start About Activity
			Intent intent = new Intent();
			intent.setClass(_context, KSAboutActivity.class);
			// The about screen gets this app's name, partner, icon, description and package
			// details, serialized into the intent under "ksAppInfo".
			KSApp ksApp = new KSApp();
			ksApp.setAppname(_context.getString(R.string.app_name));
			ksApp.setPartner(_context.getString(R.string.partner));
			ksApp.setAppicon(R.drawable.kssitemap);
			ksApp.setDescription(_context.getString(R.string.app_description));
			
			try {
				// The package info is looked up for this app's own package; if that lookup fails,
				// name and version name fall back to empty strings and the version code stays
				// unset.
				ksApp.setPackagename(_context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).packageName);
				ksApp.setVersionname(_context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName);
				ksApp.setVersioncode(_context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException ex) {
				ksApp.setPackagename("");
				ksApp.setVersionname("");
			}
			Bundle mBundle = new Bundle();
	        mBundle.putSerializable("ksAppInfo", ksApp);
	        intent.putExtras(mBundle);
			startActivity(intent);
		}};
	
	View.OnClickListener kshelpListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//start Help Acvitity
			Intent intent = new Intent();
			intent.setClass(_context, KSHelpActivity.class);
			// The help screen gets only the app name and icon under the same "ksAppInfo" key.
			KSApp ksApp = new KSApp();
			ksApp.setAppname(_context.getString(R.string.app_name));
			ksApp.setAppicon(R.drawable.kssitemap);
			Bundle mBundle = new Bundle();
	        mBundle.putSerializable("ksAppInfo", ksApp);
	        intent.putExtras(mBundle);
			startActivity(intent);
		}};
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	getMenuInflater().inflate(R.menu.sitemapmenu, menu);
    	return true;
    }
    
    /**
     * 菜单单击事件处理器
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean bRet = false;

        switch (mi.getItemId()) {
        case R.id.menu_refresh:
        	// The listeners are called directly with the grid as the view argument; none of them
        	// reads that view.
        	refreshListener.onClick(this.findViewById(R.id.siteMapGrid));
        	bRet = true;
        	break;
        case R.id.menu_kshelp:
        	kshelpListener.onClick(this.findViewById(R.id.siteMapGrid));
        	bRet = true;
        	break;
        case R.id.menu_ksabout:
        	ksaboutListener.onClick(this.findViewById(R.id.siteMapGrid));
        	bRet = true;
        	break;
        default:
            // Items not handled here go to the default handling, and its result is returned.
            bRet = super.onOptionsItemSelected(mi);
            break;
        }
        return bRet;
    }
    
    /**
     * 显示选项菜单前会被调用
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	return true;
    }
    
    /**
     * 手机方向改变
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    //*******************************************菜单处理 End*******************************************//
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// Runs setup again so the enabled buttons follow the section just chosen in NavigationBar.
    	// Here sitetype defaults to 0, which selects the general list.
    	NavigationBar.setup(this);
    	sitetype = intent.getIntExtra("sitetype", 0);
    	// The grid is not emptied first; the handler's clear on MSG_REFRESH_LIST replaces the old
    	// categories with those of the new type.
    	getData(false);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The first back press shows a toast and consumes the event; the second one, with the
	    // counter at 1, goes to the default handling, which leaves the screen. Other keys always
	    // pass through.
	    if(keyCode == KeyEvent.KEYCODE_BACK && eventRepeatCount==0) {
	    	Toast.makeText(SiteMapActivity.this, 
					"再按一次返回程序退出。", Toast.LENGTH_SHORT).show();
	    	eventRepeatCount = 1;
	    	return true;
	    }else
	    	return super.onKeyDown(keyCode, event);
	}
    
    @Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}
}
