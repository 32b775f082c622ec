/*
 * Scales a size so its longer side becomes littlestSide and the other side keeps the ratio,
 * truncated: 4000x3000 with 1000 gives 1000x750.
 */
package com.quarera.common.tool;

import com.quarera.common.datamodel.Size;

public class ToolSize {
	public static Size interpolate(Size src, int littlestSide)
	{
		double maxSide = Math.max(src.getHeight(), src.getWidth());

		int  new_x = (int) (src.getWidth() * littlestSide / maxSide);

		int  new_y = (int) (src.getHeight() * littlestSide / maxSide);
		Size toReturn = new Size(new_x, new_y);
		return toReturn;
	}
}
