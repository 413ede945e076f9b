package com.belrelix.smhakem;

import android.widget.Toast;

final class Audio262819$19 implements Runnable {
	
	final Audio262819 this$0;
	
	Audio262819$19(Audio262819 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
