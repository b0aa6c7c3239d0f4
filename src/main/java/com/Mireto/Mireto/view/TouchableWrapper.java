/*
 * Frame layout that reports every touch event to the Context it was built with, which must
 * implement MapTouchInterface. It then passes the event on to its children as usual.
 */
package com.Mireto.Mireto.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {
	public interface MapTouchInterface {
		public void onMapTouch (MotionEvent event);
	}
    
    private MapTouchInterface updateMapAfterUserInterection;
    public TouchableWrapper(Context context) {
        super(context);

        try  {
        	updateMapAfterUserInterection = (MapTouchInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MapTouchInterface");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	updateMapAfterUserInterection.onMapTouch(ev);
    	
        // The listener returns void, so it cannot consume the event; normal dispatch still decides
        // the result.
        return super.dispatchTouchEvent(ev);
    }
}
