/*
 * Displays the bitmap held in the shared static RunTimeMemory.tempImageData and closes on the
 * close button. The caller must set that field before starting this screen, since no Intent extra
 * is read.
 */
package com.zenteto.donegal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.zenteto.donegal.model.RunTimeMemory;

/**
 * Shows the full image that the calling screen left in RunTimeMemory.tempImageData.
 */
public class ImageViewer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);

		((ImageView) findViewById(R.id.image)).setImageBitmap(RunTimeMemory.tempImageData);

		findViewById(R.id.closeView).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
