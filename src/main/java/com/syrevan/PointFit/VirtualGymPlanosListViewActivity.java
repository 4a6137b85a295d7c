/*
 * Shows a fixed list of four training plans, each row holding a title, a description and an
 * exercise count from the launching intent's extras, and hands the tapped row's position back to
 * the caller as "resultFromPlans". onCreate picks the orientation from the screen size, finds the
 * list through importarAssets, builds the rows and gives them to the inner adapter; onResume
 * repeats the orientation choice. The "noAction" extra makes the screen view-only: no click
 * listener is set and back closes it, while without it back is refused with a toast, so a result
 * comes only from a tap. The adapter disables rows whose count is zero.
 */
package com.syrevan.PointFit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class VirtualGymPlanosListViewActivity extends Activity{

	private ListView listViewPlans;
	private MyCustomAdapter mAdapter;
	private boolean noAction = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Large and larger screens get landscape, the rest portrait; the size bits are masked out
		// of screenLayout and compared as ordered constants, so xlarge also counts as large.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }
		else{ setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
		setContentView(R.layout.list_plans_listview);
		
		// Must run before the adapter is set below, since it is what assigns listViewPlans.
		importarAssets();

		// The caller has to start this screen with extras; a count whose key is absent defaults to
		// 0, which leaves its row disabled.
		Bundle b = getIntent().getExtras();
		int numberExeTreinoFuncional = b.getInt("numberExeTreinoFuncional",0);
		int numberExeCardioFitness = b.getInt("numberExeCardioFitness",0);
		int numberExeMusculacao = b.getInt("numberExeMusculacao",0);
		int numberExeAlongamento = b.getInt("numberExeAlongamentos",0);
		// Only the presence of the key matters, not its value.
		if(b.containsKey("noAction")){
			noAction = true;
		}
		
		// Row order is fixed: getView chooses the background image by position 0 to 3, and the
		// caller receives that same position, so reordering these adds changes both.
		List<ListViewItem> items = new ArrayList<ListViewItem>();
		items.add(new ListViewItem(getString(R.string.VirtualGymPlanosListViewActivity_1),getString(R.string.VirtualGymPlanosListViewActivity_2),String.valueOf(numberExeTreinoFuncional)));
		items.add(new ListViewItem(getString(R.string.VirtualGymPlanosListViewActivity_3),getString(R.string.VirtualGymPlanosListViewActivity_4),String.valueOf(numberExeCardioFitness)));
		items.add(new ListViewItem(getString(R.string.VirtualGymPlanosListViewActivity_5),getString(R.string.VirtualGymPlanosListViewActivity_6),String.valueOf(numberExeMusculacao)));
		items.add(new ListViewItem(getString(R.string.VirtualGymPlanosListViewActivity_7),getString(R.string.VirtualGymPlanosListViewActivity_8),String.valueOf(numberExeAlongamento)));
		
		mAdapter = new MyCustomAdapter(items);
		listViewPlans.setAdapter(mAdapter);

		if(!noAction){
			listViewPlans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					Intent returnIntent = new Intent();
					// The result is the row index, 0 for the first plan through 3 for the last,
					// matching the order items were added.
					returnIntent.putExtra("resultFromPlans",position);
					setResult(Activity.RESULT_OK,returnIntent);        
					finish();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }
		else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
				
	}

	/**
	 * Finds the list view and removes its dividers, so rows are spaced only by the image margins
	 * set in getView.
	 */
	public void importarAssets(){

		listViewPlans = (ListView) findViewById(R.id.listExercisesListView);
		listViewPlans.setDividerHeight(0);
	}
	
	@Override
	public void onBackPressed(){
		if(noAction == false){
			Toast.makeText(this, R.string.VirtualGymPlanosListViewActivity_9, Toast.LENGTH_SHORT).show();
		}
		else{
			finish();
		}
	}
	//It use to set the information of the ListView
	public class ListViewItem{
		/**
		 * The count is kept as text because it is shown as is, and isEnabled parses it back, so it
		 * must stay a decimal integer string as String.valueOf produces.
		 */
		public String plan;
		public String specification;
		public String numberExercises;

		public ListViewItem(String plan, String specification,String numberExercises){

			this.plan = plan;
			this.specification = specification;
			this.numberExercises = numberExercises;

		}

	}


	/**
	 * Adapter over the fixed items list; rows are read straight from items by position.
	 */
	private class MyCustomAdapter extends BaseAdapter {

		List<ListViewItem> items;
		LayoutInflater inflater;

		public MyCustomAdapter(List<ListViewItem> listItems) {
			this.items = listItems;
			this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public String getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// A row is clickable only when its count parses to a nonzero value, e.g. "0" disables
			// it and "4" enables it.
			ListViewItem item = items.get(position);
			if(Integer.parseInt(item.numberExercises) == 0){
				return false;
			}
			else{
				return true;
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
		    // Returning false makes the ListView ask isEnabled for each row instead of treating
		    // every row as clickable.
		    return false;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Screen density is read on each call and picks both the height offset and the margins
			// below.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int density = metrics.densityDpi;
			
			ListViewItem item = items.get(position);

			// A recycled row is reused as is; only a new one is inflated, without attaching it, so
			// the parent's layout params apply.
			View vi = convertView;
			if (convertView == null)
				vi = inflater.inflate(R.layout.item_list_training_plan, parent, false);

			RelativeLayout.LayoutParams relativeParams;
			
			ImageView layout = (ImageView) vi.findViewById(R.id.itemImageViewBackPlans);
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int h = 0;
			// Image height is a quarter of the screen height minus a density-dependent amount,
			// e.g. a high-density screen 800 px tall gives 800/4-35 = 165 px; densities other than
			// low, medium and high fall to the last branch and subtract 45.
			if(density == DisplayMetrics.DENSITY_HIGH) { h = (displaymetrics.heightPixels / 4)-35;  }
			else if(density == DisplayMetrics.DENSITY_MEDIUM){ h = (displaymetrics.heightPixels / 4)-25;  }
			else if(density == DisplayMetrics.DENSITY_LOW){ h = (displaymetrics.heightPixels / 4)-11;  }
			else{ h = (displaymetrics.heightPixels / 4)-45;  }
			relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,h);
			
			// Top and bottom margins in raw pixels, again chosen by density, with the same
			// fallback branch for any other density.
			if(density == DisplayMetrics.DENSITY_HIGH){ relativeParams.setMargins(0, 10, 0, 10); }
			else if(density == DisplayMetrics.DENSITY_MEDIUM){ relativeParams.setMargins(0, 3, 0, 3); }
			else if(density == DisplayMetrics.DENSITY_LOW){ relativeParams.setMargins(0, 5, 0, 5); }
			else{  relativeParams.setMargins(0, 7, 0, 7); }
			layout.setLayoutParams(relativeParams);
			
			TextView txtTitle = (TextView) vi.findViewById(R.id.itemTextViewPlan);
			TextView txtSubTitle = (TextView) vi.findViewById(R.id.itemTextViewSpecification);
			TextView txtSequence = (TextView) vi.findViewById(R.id.itemTextViewNumberExercises);
			
			// Position 3 and anything past it gets the stretching image.
			switch(position){
			case 0: layout.setImageResource(R.drawable.list_plans_functional_training); break;
			case 1: layout.setImageResource(R.drawable.list_plans_cardio); break;
			case 2: layout.setImageResource(R.drawable.list_plans_body_building); break;
			default: layout.setImageResource(R.drawable.list_plans_stretching); break;
			}
			
			txtTitle.setText(item.plan);
			txtSubTitle.setText(item.specification);
			txtSequence.setText(item.numberExercises);

			return vi;
		}

	}

}
