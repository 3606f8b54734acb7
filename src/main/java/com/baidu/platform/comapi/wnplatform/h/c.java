/*
 * Shows numbered waypoint markers on a map as one shared overlay. The array form of a clears all
 * items and, for each point, passes x, y and its index through a reused Bundle to addMarker.
 * addMarker logs the point and adds a marker at latitude y and longitude x only when createIcon
 * yields a bitmap. The label drawn into each icon depends on a_2.a().h(): when it is 2 the index
 * number is shown, otherwise a fixed one-character label.
 */
package com.baidu.platform.comapi.wnplatform.h;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.autobro.xxc.R;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.platform.comapi.walknavi.b_2;
import com.baidu.platform.comapi.wnplatform.a_2;

public class c extends ItemizedOverlay {
	private Context context;
	private View markerView;
	private TextView cityIndex;
	private ImageView iconView;
	
	private static class Holder
    {
        /**
         * Created on the first b() call through class initialisation, so one instance exists per
         * process.
         */
        static final c INSTANCE = new c();
    }
    
    public static c b()
    {
        return Holder.INSTANCE;
    }
    
    private c() {
		super(null, b_2.a().I().a());
	}
    
	public void a(Context context, int[] x, int[] y, int[] index) {
		this.context = context;
		Bundle bundle = new Bundle();
		// Earlier markers are removed, so the arrays describe the full set after each call.
		removeAll();

		// The length of x drives the loop; shorter y or index arrays make it throw.
		for (int i = 0; i < x.length; i++) {	
			bundle.putDouble("x", x[i]);
			bundle.putDouble("y", y[i]);
			bundle.putInt("index", index[i]);
			
			addMarker(context, bundle);
		}
	}
	

	private void addMarker(Context context, Bundle bundle) {
		double x = bundle.getDouble("x");
		double y = bundle.getDouble("y");
		int index = bundle.getInt("index");

		com.baidu.platform.comapi.wnplatform.d.a.a("tag", "addItem:"+"lng:"+x+"lat:"+y+"index:"+index);
		
		// Latitude comes from y and longitude from x, matching the order LatLng expects.
		LatLng latLngPt = new LatLng(y, x);
		MarkerOptions markerOptions = new MarkerOptions();
		BitmapDescriptor icon = createIcon(context, index);
		if (icon != null) {
			markerOptions.icon(icon);
			markerOptions.position(latLngPt);
			
			addItem(markerOptions);	
		}
	}
	
	private BitmapDescriptor createIcon(Context context, int index) {
		BitmapDescriptor bmp = null;

		try {
			// The cast needs an Activity. Otherwise the exception is swallowed and null is
			// returned, so addMarker skips the point.
			markerView = ((Activity) context).getLayoutInflater()
					.inflate(R.layout.mo_ui_action_selector_citys, null);
			cityIndex = markerView.findViewById(R.id.city_index);
			iconView = markerView.findViewById(R.id.icon);
            
            // For example, with h() returning 2 and index 3 the label reads "3". Any other h()
            // value shows the same label on every marker.
            if(a_2.a().h() == 2) {
            	cityIndex.setText(index+"");
            }else {
    			cityIndex.setText("途");
            }
            
			
            markerView.setDrawingCacheEnabled(true);

            // Measuring with UNSPECIFIED and then laying out at the measured size gives the
            // drawing cache a non-empty view to capture.
            markerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            		View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            
            markerView.layout(0, 0, markerView.getMeasuredWidth(),
            		markerView.getMeasuredHeight());
            
            markerView.buildDrawingCache();
            Bitmap bitmap = markerView.getDrawingCache();
            
            
			bmp = BitmapDescriptorFactory.fromBitmap(bitmap);
		} catch (Exception e) {
		}

		return bmp;
	}
	
}
