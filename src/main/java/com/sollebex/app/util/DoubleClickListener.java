package com.sollebex.app.util;

import android.view.View;

/**
 * Fires onDoubleClick when two clicks land less than DOUBLE_TIME milliseconds apart.
 */
public abstract class DoubleClickListener implements View.OnClickListener {

		private static final long DOUBLE_TIME = 1000;
		/**
		 * Kept per instance, so a click on one view followed by a click on another within a second
		 * is no double click.
		 */
		private long lastClickTime = 0;

		@Override
		public void onClick(View v) {
			long currentClickTime = System.currentTimeMillis();
			if (currentClickTime - lastClickTime < DOUBLE_TIME) {
				onDoubleClick(v);
			}

			// Updated on every click, so three quick clicks fire onDoubleClick twice, on the
			// second and third.
			lastClickTime = currentClickTime;
		}
		
		public abstract void onDoubleClick(View v);
	
}
