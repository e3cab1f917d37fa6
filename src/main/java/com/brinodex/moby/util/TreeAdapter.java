/*
 * Builds a three-level expandable tree from a Tree whose children form the outer groups. Each
 * outer child is a nested CustExpListview, built once up front, with one group (a second-level
 * node) whose children are the third-level nodes. Static maps connect these levels: schoolViews
 * keys each nested list by its (group, child) Point, classToSchoolInstitute maps each third-level
 * id to that Point, and listMap maps a third-level id to its nested list once that row has been
 * drawn. Every row stores "id level" in a hidden text view, which the long-click handler parses,
 * and dropping onto a third-level row updates the database and reloads it.
 */
package com.brinodex.moby.util;

import android.content.ClipData;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodex.moby.MainActivity;
import com.brinodex.moby.R;
import com.brinodex.moby.service.Database;
import com.brinodex.moby.service.PDFwriter;

import java.util.HashMap;

public class TreeAdapter extends BaseExpandableListAdapter {

	static final String TAG = TreeAdapter.class.getSimpleName();
	/**
	 * Id of the third-level node to highlight; -1 means none, and it is compared against each node
	 * id in SecondLevelAdapter.getChildView.
	 */
	public static Integer selectedClass = -1;

	//contiene coppie di classeId,View
	public static HashMap<Integer,CustExpListview> listMap = new HashMap<Integer, CustExpListview>();
	//questa contiene coppie di coppie di indici e CustExpListview
	public static HashMap<Point,CustExpListview> schoolViews = new HashMap<Point,CustExpListview>();
	//questa contiene coppie class-coppie di indici
	public static HashMap<Integer,Point> classToSchoolInstitute = new HashMap<Integer, Point>();
	/**
	 * Holds the row that was last highlighted, so its background can be cleared when a matching
	 * row is drawn again.
	 */
	View LastSelectedrowView = null;
	// reference to the Activity
	private final MainActivity context;
	/**
	 * These statics are overwritten from dimension resources each time an adapter is constructed.
	 */
	static float TEXT_SIZE;
	static int CHILD_PADDING;
	private Tree tree;
	private static final int MAX_CHARS = 25;

	/**
	 * Uses the same (i, j) walk as the constructor, so it needs every pair to be in schoolViews
	 * already. Group 0 is the only group in each nested list.
	 */
	public void invalidateLists(){
		for(int i=0; i<tree.getChilds().size();i++){
			for(int j=0; j<tree.getChilds().get(i).getChilds().size(); j++){
				schoolViews.get(new Point(i, j)).invalidateViews();
				schoolViews.get(new Point(i, j)).collapseGroup(0);
			}
		}

	}

	/**
	 * Creates one nested list per outer child up front; getChildView later returns these instances
	 * and never inflates.
	 */
	public TreeAdapter(MainActivity ctx, final Tree tree) {
		this.context = ctx;
		this.tree = tree;
		Resources r=ctx.getResources();
		TEXT_SIZE = r.getDimension(R.dimen.text_size);
		CHILD_PADDING = (int) r.getDimension(R.dimen.child_padding);

		for(int i=0; i<tree.getChilds().size();i++){
			for(int j=0; j<tree.getChilds().get(i).getChilds().size(); j++){
				final CustExpListview SecondLevelexplv = new CustExpListview(context);
				SecondLevelexplv.setAdapter(
						new SecondLevelAdapter(tree.getChilds().get(i).getChilds().get(j), SecondLevelexplv));
				SecondLevelexplv.setGroupIndicator(null);
				SecondLevelexplv.setOnChildClickListener(ctx);
				// Expects the hidden id text to be "id level", for example "42 2", which gives id
				// 42 and level 2. The suffixes 0, 1 and 2 are written by the three row builders in
				// this file.
				SecondLevelexplv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
							long rowId) {
						TextView id_txt = (TextView) view.findViewById(R.id.tree_row_id);
						String [] s = id_txt.getText().toString().split(" ",2);
						int id = Integer.parseInt(s[0]);
						int classe = Integer.parseInt(s[1]);
						PDFwriter.print(context,view.getContext(),tree,id,classe);
						return true;
					}
				});
        		schoolViews.put(new Point(i,j), SecondLevelexplv);
         		// Records which nested list holds each third-level id.
         		for(Tree classNode:tree.getChilds().get(i).getChilds().get(j).getChilds())
        			classToSchoolInstitute.put(classNode.getId(), new Point(i,j));

			}
		}

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/** Returns the prebuilt second level list for the given school */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Ignores convertView and returns the same prebuilt instance for this position every time.
		return schoolViews.get(new Point(groupPosition,childPosition));
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return tree.getChilds().get(groupPosition).getChilds().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		return tree.getChilds().size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Offsets the position by 13, so position 2 gives id 15. The id depends only on the
		// position, which matches hasStableIds.
		long l = groupPosition+13;
		Log.i(TAG, ""+l);
		return l;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view,
			ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.tree_row_layout, parent, false);
		TextView tv = (TextView) rowView.findViewById(R.id.tree_row_txt);
		tv.setText(tree.getChilds().get(groupPosition).getName());
		rowView.setPadding(3, 7, 7, 7);
		TextView id = (TextView) rowView.findViewById(R.id.tree_row_id);
		id.setText(tree.getChilds().get(groupPosition).getId()+ " 0");
		ImageView imgView = (ImageView) rowView.findViewById(R.id.tree_row_img);
		imgView.setBackgroundResource(R.drawable.instituto);
		return rowView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	/**
	 * Custom Expandable List view which is used to populate the child items, The overridden OnMeasure method makes sure
	 * that all the child items are drawn on the screen
	 */
	public class CustExpListview extends ExpandableListView {
		int intGroupPosition, intChildPosition, intGroupid;

		public CustExpListview(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Measures with fixed AT_MOST bounds in place of the specs given by the outer list, so
			// the nested list sizes to its content up to those limits.
			int heightMeasureSpec_custom = View.MeasureSpec.makeMeasureSpec(
					960, View.MeasureSpec.AT_MOST);
			int widthMeasureSpec_custom = View.MeasureSpec.makeMeasureSpec(
					6000, View.MeasureSpec.AT_MOST);
			
			super.onMeasure(heightMeasureSpec_custom, widthMeasureSpec_custom);
		}
	}

	/** Adapter for the child items */
	public class SecondLevelAdapter extends BaseExpandableListAdapter {

		Tree tree2;
		CustExpListview csls;
		public SecondLevelAdapter(Tree tr, CustExpListview csls){
			tree2 = tr;
			this.csls = csls;
		}
		@Override
		public Object getChild(int arg0, int arg1) {
			// Both lookups return the node id, so the stable ids rely on those ids being unique.
			return tree2.getChilds().get(arg1).getId();
		}

		@Override
		public long getChildId(int arg0, int arg1) {
			return tree2.getChilds().get(arg1).getId();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View view, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.tree_row_layout, parent, false);
			final TextView tv = (TextView) rowView.findViewById(R.id.tree_row_txt);
			tv.setText(tree2.getChilds().get(childPosition).getName());
			// Nodes marked as saved are drawn in blue.
			if(tree2.getChilds().get(childPosition).isSaved())
				tv.setTextColor(Color.BLUE);
			rowView.setPadding(CHILD_PADDING*2, 5, 300, 5);
			TextView id = (TextView) rowView.findViewById(R.id.tree_row_id);
			id.setText(tree2.getChilds().get(childPosition).getId() + " 2");
			ImageView imgView = (ImageView) rowView.findViewById(R.id.tree_row_img);
			imgView.setBackgroundResource(R.drawable.alunni);

			final Integer classe = tree2.getChilds().get(childPosition).getId();
			// Only the row whose id equals selectedClass is painted, and the previously painted
			// row is cleared first.
			if(selectedClass != -1)
				if(selectedClass.compareTo(classe)==0){

					if(LastSelectedrowView != null)
						LastSelectedrowView.setBackgroundDrawable(null);

					rowView.setBackgroundResource(R.drawable.divider_gray);
					LastSelectedrowView = rowView;
				}

			// Filled only as rows are rendered, so ids that have never been drawn have no entry.
			listMap.put(classe, csls);
			
			final int codeClass = tree2.getChilds().get(childPosition).getId();
			rowView.setOnDragListener(new View.OnDragListener() {
				ColorStateList cls;
				@Override
				public boolean onDrag(View v, DragEvent event) {
					switch (event.getAction()) {

					case DragEvent.ACTION_DRAG_STARTED:
							break;
						
					case DragEvent.ACTION_DRAG_ENTERED:
						// Saves the current colors on enter so exit or end can restore them. cls
						// stays null if no enter happened, which the null checks handle.
						cls = tv.getTextColors();
						tv.setTextColor(Color.GREEN);
						break;
					case DragEvent.ACTION_DRAG_EXITED:
						if(cls != null) tv.setTextColor(cls);
						break;
					case DragEvent.ACTION_DROP:
						  //here you get, of course, the data that was moved
						  ClipData data = event.getClipData();
						  // The dropped ClipData must have at least two items, and the second
						  // item's text must be an integer. A non-numeric value throws
						  // NumberFormatException.
						  int utenza = Integer.parseInt(data.getItemAt(1).getText().toString());
						  // The user's societa string is parsed to an int here as well.
						  Database.dragNdropUpdate(codeClass, Integer.parseInt(MainActivity.user.societa), utenza);
						  context.reloadClassView(codeClass);
						break;
						
					case DragEvent.ACTION_DRAG_ENDED:
						if(cls != null) tv.setTextColor(cls);
						break;
					}
					// Returns true for every action, including ACTION_DRAG_STARTED, which keeps
					// this row receiving the later drag events.
					return true; 
				}

			});
			


			return rowView;
		}

		@Override
		public int getChildrenCount(int arg0) {
			return tree2.getChilds().size();
		}

		@Override
		public Object getGroup(int arg0) {
			return 1;
		}

		@Override
		public int getGroupCount() {
			// Always one group, which holds this second-level node.
			return 1;
		}

		@Override
		public long getGroupId(int arg0) {
			return arg0;
		}

		@Override
		public View getGroupView(int arg0, boolean arg1, View view,
				ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.tree_row_layout, parent, false);
			TextView tv = (TextView) rowView.findViewById(R.id.tree_row_txt);
			// Long names are split over several lines by maxCharsCheck.
			tv.setText(maxCharsCheck(tree2.getName()));
			
			rowView.setPadding(CHILD_PADDING, 7, 200, 7);
			TextView id = (TextView) rowView.findViewById(R.id.tree_row_id);
			id.setText(tree2.getId() + " 1");
			ImageView imgView = (ImageView) rowView.findViewById(R.id.tree_row_img);
			imgView.setBackgroundResource(R.drawable.scuola);
			return rowView;

		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}

	}
	
    /**
     * Wraps a string into lines of at most 25 chars. It scans back from index 25 to index 13 for a
     * space and breaks before it. For example, a 30-char string with a space at index 20 gives 20
     * chars, a newline, then the last 10 chars starting with that space. With no space in range it
     * cuts hard at 25, and the rest is handled by recursion.
     */
    private String maxCharsCheck(String s) {
    	if(s.length() > MAX_CHARS){
    		for(int i=(MAX_CHARS); i>(MAX_CHARS/2); i--){
        		if(s.charAt(i)==' ') return s.substring(0,i) + "\n" + maxCharsCheck(s.substring(i));
        	}
    		//no spaces, forza la taglia
    		return s.substring(0,MAX_CHARS) + "\n" + maxCharsCheck(s.substring(MAX_CHARS));
    	}
    	return s;
    }

}
