/*
 * Lets the user pick a morning alarm time on a 24-hour TimePicker preset to 07:00. On save it
 * broadcasts the chosen hour and minute with the ACTION_MORNING_CLOCK_TIME action and closes.
 * initViews creates the listeners and finds the views, then initEvents attaches them and sets the
 * default time, so the two must run in that order.
 */
package com.peldalin.selfplatform.ui.wristband;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ui.base.BaseActivity;

public class WristbandMorningClockActivity extends BaseActivity {

    private Button btn_save;
    private TimePicker timepicker;
     
    private TimePicker.OnTimeChangedListener onTimeChangedListener;   

    private View.OnClickListener saveListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wristband_morning_clock_setting_activity);
        initViews();
        initEvents();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected void initViews() {
    	
		// Deliberately empty: the time is read from the picker only when save is pressed.
		onTimeChangedListener = new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			}
		};
		
		saveListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The extras are named morningHour and morningMin, and the hour is in the 0 to 23
                // range.
                Intent setMorningClockIntent = new Intent("com.peldalin.phr.devices.wristband.ACTION_MORNING_CLOCK_TIME");
                setMorningClockIntent.putExtra("morningHour", timepicker.getCurrentHour());
                setMorningClockIntent.putExtra("morningMin", timepicker.getCurrentMinute());
                sendBroadcast(setMorningClockIntent);
                finish();
			}
		};

    	timepicker = (TimePicker) findViewById(R.id.clock_morning_setting);
    	
    	btn_save = (Button) findViewById(R.id.button_save);

    	timepicker.setIs24HourView(true);
    	
    }

    @Override
    protected void initEvents() {
    	btn_save.setOnClickListener(saveListener);
        
    	timepicker.setOnTimeChangedListener(onTimeChangedListener);
        // Default time of 07:00, applied after the listener is attached.
        timepicker.setCurrentHour(7);
        timepicker.setCurrentMinute(0);
    }

}
