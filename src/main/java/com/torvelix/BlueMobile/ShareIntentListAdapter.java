/*
 * List adapter that shows each resolved share target as a social_share row holding the owning
 * application's label and icon, both looked up through the activity's PackageManager.
 */
package com.torvelix.BlueMobile;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ShareIntentListAdapter extends ArrayAdapter{
 
	private final Activity context;
  Object[] items;
  /**
   * Every array element must be a ResolveInfo, because getView casts items[position] to that type.
   */
  public ShareIntentListAdapter(Activity context,Object[] modelItemsArray) {
    super(context, R.layout.social_share, modelItemsArray);
    this.context = context;
    this.items=modelItemsArray;
  }
 
  @Override
  public View getView(int position, View view, ViewGroup parent) {
    LayoutInflater inflater = context.getLayoutInflater();
    View rowView= inflater.inflate(R.layout.social_share, null, true);
    TextView txtTitle = rowView.findViewById(R.id.shareName);
    ImageView imageView = rowView.findViewById(R.id.shareImage);
    
 
    // The label and icon come from the application rather than the specific activity, so two
    // targets in one app show the same row.
    txtTitle.setText(((ResolveInfo) items[position]).activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
 
    imageView.setImageDrawable(((ResolveInfo) items[position]).activityInfo.applicationInfo.loadIcon(context.getPackageManager()));
    return rowView;
  }
}
