/*
 * Lists the levels of one stage in a vertical RecyclerView, where stage 1 covers the free share of
 * levels and stage 2 the rest. The stage number comes from the intent and defaults to 1. The split
 * comes from freeQuestionsPercent in Constants. The adapter receives a start index, an end index
 * and the current native ads, and it is refreshed on resume and when native ads arrive.
 */
package com.zallalin.aplication.template;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zallalin.aplication.template.adapters.StagesAdapter;
import com.zallalin.aplication.template.helpers.Constants;

public class StagesActivity extends MasterActivity {

	private RelativeLayout root;
	private LinearLayout container;
	private RelativeLayout adView;
	
	private RecyclerView list;
	private ImageView back;
	
	StagesAdapter adapter;
	
	int myStage;
	
	int numOfContents;
	int numOfStage1;
	
	private void findViews() {
		root = (RelativeLayout) findViewById(R.id.root);
		adView = (RelativeLayout) findViewById(R.id.adView);
		container = (LinearLayout) findViewById(R.id.container);
		
		back = (ImageView) findViewById(R.id.back);
		list = (RecyclerView) findViewById(R.id.list);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stages);
		
		findViews();
		
		myStage = getIntent().getIntExtra("stage", 1);
		
		list.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
		
		  
		// The level count is half the names list, or 0 while names is not loaded.
		if (Constants.getInstance().names != null)
			numOfContents = Constants.getInstance().names.size() / 2;
		else
			numOfContents = 0;
		
		// Integer.valueOf throws if the setting is missing or not a whole number.
		numOfStage1 =  Integer.valueOf(Constants.getInstance().getValue("freeQuestionsPercent"));
		
		if (myStage == 1){
			// The split point is the level count times the percent, truncated; e.g. 15 levels at
			// 50% give 7, so stage 1 is built with 0 and 7 and stage 2 with 7 and 15.
			adapter = new StagesAdapter(this, ImageLoader.getInstance(), 0, (int)(numOfContents * (numOfStage1 / 100f)), mynativeAds);
			((ImageView)findViewById(R.id.stageName)).setImageResource(getRes("stage1"));
		} else {
			adapter = new StagesAdapter(this, ImageLoader.getInstance(), (int)(numOfContents * (numOfStage1 / 100f)), numOfContents, mynativeAds);
			((ImageView)findViewById(R.id.stageName)).setImageResource(getRes("stage2"));
		}
		
		list.setAdapter(adapter);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebinds every row when the screen is shown again, for example after a level screen
		// closes.
		if (adapter != null){
			adapter.notifyDataSetChanged();
		}
	}

    @Override
    public void nativeAvaiableForActionID(String actionID) {
        super.nativeAvaiableForActionID(actionID);

        // Native rows are added only when ads exist, the device is online, the nativesStageSelect
        // setting is missing or YES, and the adapter exists. calculateViewTypes runs before
        // notifyDataSetChanged so that the row types include the ads.
        if (mynativeAds != null && mynativeAds.size() > 0 && UIApplication.isOnline(getApplicationContext()) && UIApplication.checkForNative("nativesStageSelect") && adapter != null){
            adapter.mynativeAds = mynativeAds;
            adapter.calculateViewTypes();
            adapter.notifyDataSetChanged();
        }
    }
}
