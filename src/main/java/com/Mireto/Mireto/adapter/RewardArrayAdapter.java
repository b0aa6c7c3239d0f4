/*
 * Fills list rows for Reward items. For each row it takes the thumbnail from the application's
 * BitMapManager by URL, and the marker icon and tint from the reward's category as looked up
 * through App. It then sets the title and the first non-empty summary. Rows are reused through
 * convertView, so every field is set again each time.
 */
package com.Mireto.Mireto.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Mireto.Mireto.App;
import com.Mireto.Mireto.R;
import com.Mireto.Mireto.util.Category;
import com.Mireto.Mireto.util.Reward;

import java.util.ArrayList;

public class RewardArrayAdapter extends ArrayAdapter<Reward>{
	private static final String TAG= "RewardArrayAdapter";
	int layoutResourceId; 
    Context mContext;
    ArrayList<Reward> data=null;
    
    public RewardArrayAdapter(Context context, int resource, ArrayList<Reward> objects) {
       super(context, resource, objects);   
       layoutResourceId= resource; 
       mContext=context; 
       data=objects; 
    }
  
    @Override
    public View getView(int position, View v, ViewGroup parent) {
    	View listItem=v;
    	Reward reward;
    	LayoutInflater inflater;
    	Bitmap bm; 
    	
    	if(listItem==null)
        {
            // Inflation happens only when there is no recycled row, and it needs mContext to be an
            // Activity for this cast.
            inflater =  ((Activity)mContext).getLayoutInflater();
            listItem = inflater.inflate(layoutResourceId, parent, false); 
        }
            
        reward= data.get(position);
        
        // The category id must resolve to a Category, because cat is dereferenced below without a
        // null check.
        Category cat= ((App)mContext.getApplicationContext()).getCategoryById( reward.getReward_category_id() ); 
        bm= ((App)mContext.getApplicationContext()).getBm_manager().getBitMapByUrl( reward.getThumbnail_image() );
        // getBitMapByUrl returns null when the image is neither in memory nor in the file cache,
        // and the else branch then clears the view so a recycled row does not keep the previous
        // reward's thumbnail.
        if ( bm!=null )
        	((ImageView)listItem.findViewById(R.id.reward_thumbnail)).setImageBitmap(bm);
        else
        	((ImageView)listItem.findViewById(R.id.reward_thumbnail)).setImageBitmap(null);
        
        bm= ((App)mContext.getApplicationContext()).getBm_manager().getBitMapByResId( mContext.getResources(), cat.getMarker_img() ); 
        ((ImageView)listItem.findViewById(R.id.mapicon_img)).setImageBitmap(bm);
        // The category colour is kept at alpha 127, about half opacity: a colour of 0xFF3366CC
        // becomes 0x7F3366CC.
        listItem.findViewById(R.id.diseno_view).setBackgroundColor( Color.argb(127, Color.red(cat.getColor()), Color.green(cat.getColor()), Color.blue(cat.getColor()))); 
        
        ((TextView)listItem.findViewById(R.id.titulo_txt)).setText(reward.getName());
        ((TextView)listItem.findViewById(R.id.direccion_txt)).setText(getSummary(reward));
        
        
        return listItem;
    }
      
	/**
	 * The summaries are checked in the order 1, 2, 3, and the first one that is non-null and
	 * non-empty wins; if none qualifies, the result is "".
	 */
	private String getSummary(Reward reward) {
		String r=""; 
		if ( reward.getSummary_1() != null && !reward.getSummary_1().isEmpty())  r=reward.getSummary_1();
		else
			if ( reward.getSummary_2() != null && !reward.getSummary_2().isEmpty())  r=reward.getSummary_2();
			else
				if ( reward.getSummary_3() != null && !reward.getSummary_3().isEmpty())  r=reward.getSummary_3();
		
		return r;
	}
	   
   

}
