/*
 * Activity whose only job is to show the popupdialog layout, with no behaviour of its own.
 */
package com.zenteto.donegal;

import android.app.Activity;
import android.os.Bundle;

public class PopupDialog extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.popupdialog);
    }
}
