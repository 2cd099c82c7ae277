/*
 * First of two alarm screens. The user picks a night alarm time on a 24-hour TimePicker preset to
 * 23:00, and the button broadcasts it as ACTION_NIGHT_CLOCK_TIME with nightHour and nightMin
 * extras, then opens WristbandMorningClockActivity and closes. As on the morning screen, initViews
 * builds the listeners and finds the views, and initEvents wires them and sets the default, which
 * depends on that order.
 */
package com.peldalin.selfplatform.ui.wristband;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ui.base.BaseActivity;

public class WristbandNightClockActivity extends BaseActivity {

    private Button btn_toMorning;
     
    private TimePicker timepicker;
	
    private TimePicker.OnTimeChangedListener onTimeChangedListener;
    

    private View.OnClickListener toMorningListener;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wristband_nightclock_setting_activity);
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected void initViews() {
    	
		// Empty listener; the picker's time is read only when the button is clicked.
		onTimeChangedListener = new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			}
		};
		
        toMorningListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The night time is broadcast before the morning screen opens, so it is sent even
                // if the morning screen is later left without saving.
                Intent setNightClockIntent = new Intent("com.peldalin.phr.devices.wristband.ACTION_NIGHT_CLOCK_TIME");
                setNightClockIntent.putExtra("nightHour", timepicker.getCurrentHour());
                setNightClockIntent.putExtra("nightMin", timepicker.getCurrentMinute());
                sendBroadcast(setNightClockIntent);
                Intent toMorningIntent = new Intent(WristbandNightClockActivity.this, WristbandMorningClockActivity.class);
                startActivity(toMorningIntent);
                // Finishing here means Back from the morning screen does not return to the night
                // screen.
                finish();
            }
        };
    	
    	
    	timepicker = (TimePicker) findViewById(R.id.clock_night_setting);
    	
    	btn_toMorning = (Button) findViewById(R.id.button_to_morning_clock);

    	timepicker.setIs24HourView(true);
    	
    }

    @Override
    protected void initEvents() {
    	btn_toMorning.setOnClickListener(toMorningListener);
        
    	timepicker.setOnTimeChangedListener(onTimeChangedListener);
        // Default time of 23:00.
        timepicker.setCurrentHour(23);
        timepicker.setCurrentMinute(0);
    }
}
