/*
 * Draws route-guide markers on a map as one shared overlay. The array form of a clears every
 * existing item, then for each point writes x, y and the two image ids of its RouteGuideKind into
 * one reused Bundle and passes it to the Bundle form. That form places a marker at latitude y and
 * longitude x. Each icon is a bitmap snapshot of an inflated two-image layout, so the Context must
 * be an Activity; when rendering fails, the point is dropped without notice.
 */
package com.baidu.platform.comapi.wnplatform.h;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.autobro.xxc.R;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.walknavi.model.RouteGuideKind;
import com.baidu.platform.comapi.walknavi.b_2;

public class a extends ItemizedOverlay {
	private Context context;
	private View markerView;
	private ImageView upIcon;
	private ImageView downIcon;
	
	private static class Holder
    {
        /**
         * Built on the first call to b(), under the class-initialisation lock, so one overlay
         * exists per process.
         */
        static final a INSTANCE = new a();
    }
    
    public static a b()
    {
        return Holder.INSTANCE;
    }
    
    private a() {
		super(null, b_2.a().I().a());
	}
    
	public void a(Context context, int[] x, int[] y, int[] index) {
		this.context = context;
		Bundle bundle = new Bundle();
		// Each call replaces the whole marker set rather than adding to it.
		removeAll();

		// Only x sets the count, so y and index must be at least as long or the loop throws.
		for (int i = 0; i < x.length; i++) {	
			bundle.putDouble("x", x[i]);
			bundle.putDouble("y", y[i]);
			// Indexes past the last RouteGuideKind are skipped. A negative index passes this check
			// and then throws on the array access.
			if (index[i] < RouteGuideKind.values().length) {
				int[] resId = com.baidu.platform.comapi.walknavi.g.b.c.a(RouteGuideKind.values()[index[i]]);
				bundle.putInt("upResId", resId[0]);
				bundle.putInt("downResId", resId[1]);
				// The Bundle is shared across iterations, but all four keys are rewritten before
				// each call, so no value carries over from the previous point.
				a(context, bundle);
			}
		}
	}
	

	public void a(Context context, Bundle bundle) {
		double x = bundle.getDouble("x");
		double y = bundle.getDouble("y");
		int upResId = bundle.getInt("upResId");
		int downResId = bundle.getInt("downResId");

		// LatLng takes latitude first, so y is latitude and x is longitude.
		LatLng latLngPt = new LatLng(y, x);
		MarkerOptions markerOptions = new MarkerOptions();
		BitmapDescriptor icon = createIcon(context, upResId, downResId);
		// createIcon returns null on any exception, and then no item is added.
		if (icon != null) {
			markerOptions.icon(icon);
			markerOptions.position(latLngPt);
			
			addItem(markerOptions);	
		}
	}
	
	private BitmapDescriptor createIcon(Context context, int upResId, int downResId) {
		BitmapDescriptor bmp = null;

		try {
			// A Context that is not an Activity fails this cast; the catch below swallows it and
			// the method returns null.
			markerView = ((Activity) context).getLayoutInflater()
					.inflate(R.layout.mo_ui_action_selector_main, null);
			upIcon = markerView.findViewById(R.id.cimg_icon_up);
			upIcon.setImageResource(upResId);
			
			downIcon = markerView.findViewById(R.id.cimg_icon_down);
			downIcon.setImageResource(downResId);
			
            markerView.setDrawingCacheEnabled(true);

            // UNSPECIFIED lets the view take its content size. layout() must follow before the
            // drawing cache has anything to capture.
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
