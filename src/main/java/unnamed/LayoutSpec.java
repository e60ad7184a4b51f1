/*
 * Holds layout values for one element: size, margin, padding, offsets, z-order, alpha, scale
 * limits and visibility. Width, height and padding can also be given as text specs. resolveWidth,
 * resolveHeight and resolveMargin turn those specs into whole pixels from a screen width and
 * density on each call. They return the result and never write it into the pixel fields, so those
 * stay as their setters left them.
 */
package unnamed;

import android.text.TextUtils;

import com.evdelia.webaxn.utils.DrawableUtils;

public class LayoutSpec {
	private int zIndex 			= 0;
	private int marginPx;
	private int paddingPx;
	private int widthPx;
	private int heightPx;
	private int offsetX;
	private int offsetY;
	private float alpha 		= 0;

	/**
	 * Size texts such as "50%", "12px" or "12"; null or empty resolves to 0.
	 */
	private String paddingSpec;
	private String widthSpec;
	private String heightSpec;
	
	private float minScale;
	private float maxScale;
	private float scale;
	
	private boolean visible 	= false;
	
	/**
	 * A percentage is taken of screenW; any other number is multiplied by density. For example,
	 * "10px" with density 2.0 gives 20.
	 */
	public int resolveWidth(int screenW,float density) 
	{
		int ret = 0;

		try {
		if(TextUtils.isEmpty(widthSpec))
			return ret;

		double attrWidth = 0;

		// Everything before the first "%" is the number, so "25 %" also parses; with screenW 800
		// it gives 200.
		if(widthSpec.contains("%"))
		{
			int index = widthSpec.indexOf("%");
			String atributeDensityIndependentSize = widthSpec.substring(0, index).trim();
			attrWidth = ( screenW * Double.parseDouble(atributeDensityIndependentSize))/ 100;
		}
		else
		{
			int index = -1;
			// Only an all-lower or all-upper "px" suffix is cut. A bare "12" is scaled just like
			// "12px", giving 18 at density 1.5, while "12Px" fails to parse.
			if(widthSpec.contains("px") || widthSpec.contains("PX"))
			{
				index = widthSpec.indexOf("px");
				if(-1 == index)
					index = widthSpec.indexOf("PX");
			}
				
			String width = widthSpec;
			if(-1 != index)
				width = widthSpec.substring(0, index).trim();

			attrWidth = ( Double.parseDouble(width)* density);
		}
		// The cast truncates toward zero, so 18.9 becomes 18.
		ret = (int) attrWidth;

		}catch(Exception e)
		{
			
		}

		// Any parse failure, such as "abc" or "12Px", lands in the empty catch with ret still 0.
		return ret;
	}
	
	/**
	 * Same rules as resolveWidth applied to heightSpec; a percentage is taken of the screenW
	 * argument.
	 */
	public int resolveHeight(int screenW,float density) 
	{
		int ret = 0;
		
		try {

		if(TextUtils.isEmpty(heightSpec))
			return ret;
		
		double attrHeight = 0;

		if(heightSpec.contains("%"))
		{
			int index = heightSpec.indexOf("%");
			String atributeDensityIndependentSize = heightSpec.substring(0, index).trim();
			attrHeight = ( screenW * Double.parseDouble(atributeDensityIndependentSize))/ 100;
		}
		else
		{
			int index = -1;
			if(heightSpec.contains("px") || heightSpec.contains("PX"))
			{
				index = heightSpec.indexOf("px");
				if(-1 == index)
					index = heightSpec.indexOf("PX");
			}

			String height = heightSpec;
			if(-1 != index)
				height = heightSpec.substring(0, index).trim();

			attrHeight = ( Double.parseDouble(height)* density);
		}
		ret = (int) attrHeight;
		
		}catch(Exception e)
		{
			
		}
		return ret;
	}
	
	/**
	 * Same parsing applied to paddingSpec; the catch sets ret back to 0.
	 */
	public int resolveMargin(int screenW,float density) 
	{
		int ret = 0;
		
		try {
			
		if(TextUtils.isEmpty(paddingSpec))
			return ret;
		
		double attrWidth = 0;

		if(paddingSpec.contains("%"))
		{
			int index = paddingSpec.indexOf("%");
			String atributeDensityIndependentSize = paddingSpec.substring(0, index).trim();
			attrWidth = ( screenW * Double.parseDouble(atributeDensityIndependentSize))/ 100;
		}
		else
		{
			int index = -1;
			if(paddingSpec.contains("px") || paddingSpec.contains("PX"))
			{
				index = paddingSpec.indexOf("px");
				if(-1 == index)
					index = paddingSpec.indexOf("PX");
			}
				
			String width = paddingSpec;
			if(-1 != index)
				width = paddingSpec.substring(0, index).trim();

			attrWidth = ( Double.parseDouble(width)* density);
		}
		ret = (int) attrWidth;

		}catch(Exception exp)
		{
			ret = 0;
		}
		
		return ret;
	}

	public void setWidthSpec(String widthSpec) {
		this.widthSpec = widthSpec;
	}

	public void setHeightSpec(String heightSpec) {
		this.heightSpec = heightSpec;
	}

	public int getMarginPx() {
		return marginPx;
	}

	public void setMarginPx(int marginPx) {
		this.marginPx = marginPx;
	}

	public int getPaddingPx() {
		return paddingPx;
	}

	public void setPaddingPx(int paddingPx) {
		this.paddingPx = paddingPx;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public float getMinScale() {
		return minScale;
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public float getAlpha() {
		return alpha;
	}

	public int getZIndex() {
		return zIndex;
	}

	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}

	public void setPaddingSpec(String paddingSpec) {
		this.paddingSpec = paddingSpec;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getWidthPx() {
		return widthPx;
	}

	public void setWidthPx(int widthPx) {
		// Stores the result of DrawableUtils.toPixels, so getWidthPx returns the converted value
		// rather than the argument; setHeightPx does the same.
		this.widthPx = DrawableUtils.toPixels(widthPx);
	}

	public int getHeightPx() {
		return heightPx;
	}

	public void setHeightPx(int heightPx) {
		this.heightPx = DrawableUtils.toPixels(heightPx);
	}
}
