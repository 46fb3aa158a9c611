/*
 * Shows the sites of one category, taken by index from one of the shared category lists in
 * SiteInfoDataService. The "sitetype" extra picks the list and the "position" extra picks the
 * category within it, matching the extras SiteMapActivity sends when a grid cell is tapped. Each
 * row shows the site name and a shortened URL, and tapping a row hands the full URL to
 * ACTION_VIEW. Resume and pause are reported to MobclickAgentWrapper.
 */
package com.allavel.sitemap.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.common.MobclickAgentWrapper;
import com.allavel.sitemap.R;
import com.allavel.sitemap.entity.Category;
import com.allavel.sitemap.entity.SiteInfo;
import com.allavel.sitemap.service.SiteInfoDataService;

import java.util.List;

public class CategoryActivity extends ListActivity {
	private static String TAG = "CategoryActivity";
	private ArrayAdapter<SiteInfo> adapter;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.category_activity);
        // Position defaults to 0, and the chosen list must already hold an entry at that index,
        // because get is called on it without a check.
        int position = getIntent().getIntExtra("position", 0);
        TextView categoryTitle = (TextView)findViewById(R.id.categoryTitle);
        List<Category> categoryList;
        // The same sitetype numbers as SiteMapActivity: 2 picks the web list, 4 the app list, and
        // any other value, including the default 0, picks the general list.
        if (getIntent().getIntExtra("sitetype", 0) == 2) {
        	categoryList = SiteInfoDataService.categoryList4WEB;
        } else if (getIntent().getIntExtra("sitetype", 0) == 4){
        	categoryList = SiteInfoDataService.categoryList4APP;
        } else {
        	categoryList = SiteInfoDataService.categoryList;
        }
        Category category = categoryList.get(position);
        categoryTitle.setText(category.getName());
        List<SiteInfo> siteInfos = category.getSiteInfoList();
        ListView siteInfoLV = getListView();
    	// getView inflates siteinfo_item itself, so the layout id given to the adapter here does
    	// not decide how rows look.
    	adapter = new SiteInfoAdapter(this, R.layout.sitemap_gridview_item, siteInfos);
    	siteInfoLV.setAdapter(adapter);
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The list has no header rows, so the clicked position is the adapter index of the site.
		SiteInfo siteInfo = adapter.getItem(position);
		Intent intent = new Intent();
		// The full URL is used here, not the shortened text shown in the row.
		intent.setData(Uri.parse(siteInfo.getSiteUrl()));
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}
	
	private class SiteInfoAdapter extends ArrayAdapter<SiteInfo> {

		public SiteInfoAdapter(Context context, int textViewResourceId,
				List<SiteInfo> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
	        // A recycled row is reused as it is and only filled with new text; a new row is
	        // inflated only when none is offered.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.siteinfo_item, null);
	        }
	        SiteInfo siteInfo = getItem(position);
            TextView siteNameTV = (TextView)v.findViewById(R.id.siteName);
            TextView siteUrlTV = (TextView)v.findViewById(R.id.siteUrl);
            siteNameTV.setText(siteInfo.getSiteName());
            String showSiteurl = siteInfo.getSiteUrl();
            // URLs longer than 36 characters are cut and given an ellipsis, so a 50-character URL
            // shows as its first 36 characters plus "...", 39 in all. A null URL is passed to
            // setText unchanged.
            if (null != showSiteurl && showSiteurl.length() > 36) {
            	showSiteurl = showSiteurl.substring(0, 36) + "...";
            }
            siteUrlTV.setText(showSiteurl);
	        return v;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}
}
