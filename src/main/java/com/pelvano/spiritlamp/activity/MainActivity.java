/*
 * Runs the lamp's main control screen: a ring of seven colours, an on/off button and a daily
 * switch-on and switch-off time, each sent to the lamp through YimiCommand. The colour list comes
 * from SettingDB, or from seven built-in defaults, and each change is saved back there and pushed
 * to the lamp. The two times live in SharePreferencesUtils and are sent only while the auto-time
 * switch is on. Each onResume builds a new YimiHealthManager and registers the callback and
 * broadcast filter, and onPause unregisters the receiver. A lost connection reaches baseHandler as
 * a message, which shows the enable-Bluetooth or connect prompt.
 */
package com.pelvano.spiritlamp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatix.healthdata.BroadcastConsts;
import com.zensatix.healthdata.entity.ConnectionState;
import com.zensatix.healthdata.provider.IHealthDeviceCallback;
import com.pelvano.bluetooth.command.YimiCommand;
import com.pelvano.bluetooth.entity.YimiColor;
import com.pelvano.bluetooth.service.YimiHealthManager;
import com.pelvano.bluetooth.utils.LogSDK;
import com.pelvano.bluetooth.utils.SharePreferencesUtils;
import com.pelvano.spiritlamp.R;
import com.pelvano.spiritlamp.db.SettingDB;
import com.pelvano.spiritlamp.utils.ColorPickerView;
import com.pelvano.spiritlamp.view.switchbutton.ColorsCircleView;
import com.pelvano.spiritlamp.view.switchbutton.SwitchButton;
import com.pelvano.spiritlamp.view.wheel.WheelTimePicker;
import com.pelvano.spiritlamp.view.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
	
	/**
	 * Request code passed with ACTION_REQUEST_ENABLE when the dialog's open button is pressed.
	 */
	private static final int BLUETOOTH_ENABLE_REQUEST = 1;
	private PopupWindow popupWindow;
	private RelativeLayout turnOnLayout,turnOffLayout;
	private WheelView remindWheelViewHourTurnOn,remindWheelViewMinuteTurnOn,remindWheelViewHourTurnOff,remindWheelViewMinuteTurnOff;
	private WheelTimePicker remindPicker;
	private int hour;
	private int minute;
	private int hourClose;
	private int minuteClose;
	private TextView trunOnTimeTv,trunOffTimeTv;
	/**
	 * Static, and replaced with a new instance on every onResume, so it always refers to the
	 * latest registration.
	 */
	static YimiHealthManager yimiHealthManager;
	/**
	 * Static reference to the running activity, used by the dialog listeners and the preference
	 * reads in viewOnclick.
	 */
	static Activity act;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	private LayoutInflater mInflater;
	private SwitchButton switchBtn;
	private String trunOntime,trunOfftime;
	/**
	 * Seven entries in ring order; flag 1 marks a colour as enabled and 0 as skipped, and index is
	 * its slot.
	 */
	List<YimiColor> colors = new ArrayList<YimiColor>();
	public Dialog bluetoothDialog;
	private static boolean isSelectedLight=false;
	String hourOfTrunOntime,minuteOfTrunOntime;
	/**
	 * Set by initWheel to 1 for the switch-on picker or 2 for the switch-off picker; btn_sure
	 * reads it to choose which time to store.
	 */
	private int pickerType;
	
	public IHealthDeviceCallback iHealthDeviceCallback = new IHealthDeviceCallback() {

		@Override
		public void onResponse(int sharedCode, byte[] returnData) {

		}

		@Override
		public void onErrorHappen(int messageType, String message) {

		}

		@Override
		public void onDeviceConnectionStateChanged(int state) {
			LogSDK.e(TAG, "--onDeviceConnectionStateChanged--"+state);

			// A lost link and an unknown state both raise the disconnect prompt, via a message to
			// baseHandler.
			if (state == ConnectionState.STATE_DISCONNECTED || state == ConnectionState.STATE_UNKNOWN) {
				// The dialog is shown from baseHandler rather than inside this callback.
				baseHandler.sendEmptyMessage(BLUETOOTH_DISCONNECTED);
			}

		}

	};
	/**
	 * Click counter whose parity picks the on/off command; it is reset to 0 after each switch-on.
	 */
	int count;
	private final int BLUETOOTH_DISCONNECTED=0x02;
	ColorsCircleView colorsCircleView;
	private SwitchButton buttonLamp=null;
	/**
	 * Colour being edited in the picker dialog, seeded from the chosen slot so that confirming
	 * without moving the picker keeps the old colour.
	 */
	private int RGB = 0x00000000;
	private AlertDialog dialog;
	private String TAG = "MainActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		act = this;
		mInflater = getLayoutInflater();
		initView();
		
		// Sets second_layout to a square with sides equal to the screen width in pixels.
		int width = getDisplayWidth(this);
                
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.second_layout);
		ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
		layoutParams.height = width;
		layoutParams.width = width;
		layout.requestLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An exception here leaves mBluetoothAdapter as it was, and the prompt check below is
		// skipped while it is null.
		try {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager != null) {
				mBluetoothAdapter = mBluetoothManager.getAdapter();
			}
		} catch (Exception e) {

		}
		// Registered again on each resume, after the receiver that onPause unregisters.
		yimiHealthManager = new YimiHealthManager(MainActivity.this);
		yimiHealthManager.register(iHealthDeviceCallback);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastConsts.BROADCAST_BLUETOOTH_STATE_NONE);
		filter.addAction(BroadcastConsts.BROADCAST_FIND_PHONE);
		filter.addAction(BroadcastConsts.BROADCAST_STOP_FIND_PHONE);
		filter.addAction(BroadcastConsts.BROADCAST_PHONE_CALL_MUTE);
		filter.addAction(BroadcastConsts.BROADCAST_PHONE_CALL_REJECT);
		filter.addAction(BroadcastConsts.BROADCAST_TAKE_PICTURE_ACTION);
		registerDeviceResponeReceiver(filter);

		// With the adapter off, the user is asked to enable Bluetooth; with it on but no device
		// connected, the user is asked to connect.
		if (yimiHealthManager.getConnectionState() != ConnectionState.STATE_CONNECTED && mBluetoothAdapter!=null) {

			if (!mBluetoothAdapter.isEnabled()) {
				showTwoBtnDialog(getString(R.string.main_bluetooth_dienble),
						getString(R.string.main_bluetooth_open_btn));
			} else {
				if (yimiHealthManager.getConnectionState() != ConnectionState.STATE_CONNECTED) {
					showTwoBtnDialog(getString(R.string.main_bluetooth_connect),
							getString(R.string.main_bluetooth_conect_btn));
				}
			}
		}

	}
	
	@Override
	protected void onPause() {
		// Unregisters the receiver registered in onResume, keeping registrations paired.
		unRegisterDeviceResponeReceiver();
		super.onPause();
	}

	@Override
	public void baseHandler(Message msg) {

		super.baseHandler(msg);
		switch (msg.what) {
		// Posted by iHealthDeviceCallback on a disconnected or unknown state.
		case BLUETOOTH_DISCONNECTED:
			showTwoBtnDialog(getString(R.string.main_bluetooth_connect),
					getString(R.string.main_bluetooth_conect_btn));
			break;

		default:
			break;
		}
	}

	private void initData(){
		SettingDB settingDB = SettingDB.getInStance(this);
		List<YimiColor> temp = settingDB.queryYimiColors();
		// Anything other than exactly seven stored colours is ignored, and the seven defaults are
		// used, all enabled, with index 0 to 6.
		if(temp == null || temp.size() != 7){
			int[] color= {0xFFFFFFFF,0xFFFFF000,0xFF00FF30,0xFF00E4FF,0xFF3000FF,0xFFEA00FF,0xFFFF0000};
			for(int i=0;i<7;i++){
				YimiColor yimiColor = new YimiColor();
				yimiColor.RGB = color[i];
				yimiColor.flag = 1;
				yimiColor.index = i;
				colors.add(yimiColor);
			}
		}else{
			colors = temp;
		}
	}
	
	private void initView() {
		initData();
		trunOnTimeTv = (TextView) findViewById(R.id.trun_on_time);
		trunOffTimeTv = (TextView) findViewById(R.id.trun_off_time);
		// A missing stored time shows as 19:00 for both fields.
		trunOfftime = SharePreferencesUtils.getString(MainActivity.this, SharePreferencesUtils.TRUN_OFF_TIME)==null?"19:00":SharePreferencesUtils.getString(MainActivity.this, SharePreferencesUtils.TRUN_OFF_TIME);
		trunOffTimeTv.setText(trunOfftime);
		trunOntime = SharePreferencesUtils.getString(MainActivity.this, SharePreferencesUtils.TRUN_ON_TIME)==null?"19:00":SharePreferencesUtils.getString(MainActivity.this, SharePreferencesUtils.TRUN_ON_TIME);
		// Assumes the HH:MM form, so "07:30" splits into "07" and "30".
		hourOfTrunOntime = trunOntime.substring(0, 2);
		minuteOfTrunOntime = trunOntime.substring(3, 5);
		trunOnTimeTv.setText(trunOntime);
		switchBtn = (SwitchButton) findViewById(R.id.swtich_button);
		if(SharePreferencesUtils.getBoolean(MainActivity.this, SharePreferencesUtils.TRUN_OFF_ON_SWITCH)){
			switchBtn.setChecked(true);
		}else{
			switchBtn.setChecked(false);
		}
		switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch on stores the flag and sends the stored times; if either is
				// missing or has no colon, "ff:ff" goes for both, the same pair sent when the
				// switch is turned off.
				if(isChecked){
					SharePreferencesUtils.putBoolean(MainActivity.this, SharePreferencesUtils.TRUN_OFF_ON_SWITCH, true);
					String startTime = SharePreferencesUtils.getString(MainActivity.this, SharePreferencesUtils.TRUN_ON_TIME);
					String endTime = SharePreferencesUtils.getString(MainActivity.this, SharePreferencesUtils.TRUN_OFF_TIME);
					if(startTime != null && endTime != null && startTime.contains(":") && endTime.contains(":")){
						YimiCommand.sendSetTheAutoLighTime(startTime, endTime);
					}else{
						startTime = endTime = "ff:ff";
						YimiCommand.sendSetTheAutoLighTime(startTime, endTime);
					}
				}else{
					SharePreferencesUtils.putBoolean(MainActivity.this, SharePreferencesUtils.TRUN_OFF_ON_SWITCH, false);
					String startTime = "ff:ff",endTime="ff:ff";
					    YimiCommand.sendSetTheAutoLighTime(startTime, endTime);
				}
			}
		});
		colorsCircleView = (ColorsCircleView)findViewById(R.id.colorsCircl);
		colorsCircleView.setColors(colors);
		colorsCircleView.setOnCheckChangeListener(new ColorsCircleView.onCheckChangeListener() {
			@Override
			public void OnOutSide() {
			}

			@Override
			public void OnItemCheck(int index, boolean isRecf) {
				// isRecf opens the colour picker for the slot; otherwise the tap toggles that
				// slot's flag between enabled and disabled.
				if(isRecf){
					initChooseColor(index);
				}else{
					if(colors.get(index).flag == 1){
						colors.get(index).flag = 0;
					}else{
						colors.get(index).flag = 1;
					}
					// The flag is flipped before saving, so the database, the redrawn ring and the
					// commands all see the new state.
					SettingDB.getInStance(MainActivity.this).insertYimiColorsModules(colors);
					colorsCircleView.setColors(colors);
					colorsCircleView.invalidate();
					YimiCommand.sendSetColors(colors,true);
					// The current-colour byte is the slot's position among enabled colours, worked
					// out by calTheIndexYouRealyAre from the new flag.
					YimiCommand.sendCurrentColor((byte)calTheIndexYouRealyAre(colors, index, colors.get(index).flag == 1));
				}
			}
		});
	}

	private void initChooseColor(final int index){
		View view = mInflater.inflate(R.layout.dialog_single_lamp, null);  
	    ColorPickerView cPickerView = (ColorPickerView)view.findViewById(R.id.cpv);  
	    final LinearLayout lineartColor=(LinearLayout)view.findViewById(R.id.lineartColor);  
	    Button cancelBtn = (Button)view.findViewById(R.id.cancel_btn);
	    Button sureBtn = (Button)view.findViewById(R.id.sure_btn);
	    
	    if(colors != null){
	    	lineartColor.setBackgroundColor(colors.get(index).RGB);  
	    	RGB = colors.get(index).RGB;
	    }
	    // The dialog is created before the listeners so the confirm and cancel handlers can
	    // dismiss it through the field.
	    dialog = new AlertDialog.Builder(this).create();
		cPickerView.setColorChangedListener(new ColorPickerView.onColorChangedListener(){

			@Override
			public void colorChanged(int red, int blue, int green) {  
				LogSDK.e(TAG, " red= "+red+" blue ="+blue+" green ="+green);
				// Rebuilds the edited colour from the picker's channels and previews it on the
				// swatch.
				RGB = Color.rgb(red, green, blue);
				lineartColor.setBackgroundColor(RGB);  
			}
			  
	    });
		sureBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Confirming also enables the slot, so a disabled colour becomes active once it is
				// edited.
				if(colors != null){
					colors.get(index).RGB = RGB;
					colors.get(index).flag = 1;
				}
				LogSDK.e(TAG, " index = "+index+" RGB = "+RGB);
				SettingDB.getInStance(MainActivity.this).insertYimiColorsModules(colors);
				colorsCircleView.setColors(colors);
				colorsCircleView.invalidate();
				dialog.dismiss();
				YimiCommand.sendSetColors(colors,true);
				// isTrunOn is true here, so the index sent is the slot's rank among enabled
				// colours.
				YimiCommand.sendCurrentColor((byte)calTheIndexYouRealyAre(colors, index, true));
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		// Sets the custom view on the window after show, so it replaces the dialog's built-in
		// layout.
		dialog.getWindow().setContentView(view);
	}
	
	
	public void viewOnclick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.true_off_on_btn:
			// The first press gives count 1 and sends switch-off; the second gives 2, sends
			// switch-on and resets, so presses alternate off, on, off.
			count++;
			if(count%2 == 0){
				YimiCommand.sendTrunOn();
				count=0;
			}else{
				YimiCommand.sendTrunOff();
			}
			break;
		case R.id.common_lmap_open_time:
			initPopupWindow(id, v);
			break;
		case R.id.common_lmap_close_time:
			initPopupWindow(id, v);
			break;
		// Confirm button inside the wheel popup; pickerType tells which time the wheels were
		// showing.
		case R.id.btn_sure:
			switch (pickerType) {
			case 1:
				if (popupWindow != null) {
					popupWindow.dismiss();
				}

				hour = remindPicker.getHour();
				minute = remindPicker.getMinute();
				LogSDK.e(TAG, "hour is:" + hour + "minute is:" + minute);
				String tempHour="";
				String tempMinute="";
				// Pads to two digits, so hour 7 and minute 5 become "07:05".
				if (hour < 10) { 
					tempHour = "0" + String.valueOf(hour);
				} else {
					tempHour = String.valueOf(hour);
				}
				if (minute < 10) { 
					tempMinute = "0" + String.valueOf(minute);
				} else {
					tempMinute = String.valueOf(minute);
				}
				trunOntime = tempHour+":"+tempMinute;
				SharePreferencesUtils.putString(this, SharePreferencesUtils.TRUN_ON_TIME, trunOntime);
				trunOnTimeTv.setText(trunOntime);
				// The new time is stored in any case but sent to the lamp only while the auto-time
				// switch is on, paired with the current switch-off time.
				if(SharePreferencesUtils.getBoolean(act, SharePreferencesUtils.TRUN_OFF_ON_SWITCH)){
					YimiCommand.sendSetTheAutoLighTime(trunOntime, trunOfftime);
				}
				break;
			case 2:
				if (popupWindow != null) {
					popupWindow.dismiss();
				}

				hourClose = remindPicker.getHour();
				minuteClose = remindPicker.getMinute();
				LogSDK.e(TAG, "hourClose is:" + hourClose + "minuteClose is:" + minuteClose);
				String tempCloseHour="";
				String tempCloseMinute="";
				if (hourClose < 10) { 
					tempCloseHour = "0" + String.valueOf(hourClose);
				} else {
					tempCloseHour = String.valueOf(hourClose);
				}
				if (minuteClose < 10) { 
					tempCloseMinute = "0" + String.valueOf(minuteClose);
				} else {
					tempCloseMinute = String.valueOf(minuteClose);
				}
				// Same padding as the switch-on branch; the pair is sent with the current
				// switch-on time.
				trunOfftime = tempCloseHour+":"+tempCloseMinute;
				SharePreferencesUtils.putString(this, SharePreferencesUtils.TRUN_OFF_TIME, trunOfftime);
				trunOffTimeTv.setText(trunOfftime);
				if(SharePreferencesUtils.getBoolean(act, SharePreferencesUtils.TRUN_OFF_ON_SWITCH)){
					    YimiCommand.sendSetTheAutoLighTime(trunOntime, trunOfftime);
				}
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	private void initPopupWindow(final int viewId, View v) {
		final WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the activity to half opacity while the popup is up; the dismiss listener below sets
		// it back to 1.
		lp.alpha = 0.5f;
		View popView = getPopView(viewId);
		popupWindow = new PopupWindow(popView,
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(false);
		popupWindow.setAnimationStyle(R.style.popWindow_animation);

		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				lp.alpha = 1f;
				getWindow().setAttributes(lp);

			}
		});
	}

	private View getPopView(int viewId) {  
		return createEditDialogView(viewId);

	}  

	/** 创建开关灯时间选择视图 */
	private View createEditDialogView(int viewId) {
		View view = mInflater.inflate(R.layout.dialog_wheel, null);
		initWheel(view, viewId);
		return view;
	}  

	private void initWheel(View layout, int viewId) {
		String trunOnTime = SharePreferencesUtils.getString(this, SharePreferencesUtils.TRUN_ON_TIME);
		String trunOffTime = SharePreferencesUtils.getString(this, SharePreferencesUtils.TRUN_OFF_TIME);
		// Stored times that are missing or have no colon fall back to 18:00 for switch-on and
		// 19:00 for switch-off before they are split into hour and minute.
		if (trunOnTime == null || !trunOnTime.contains(":")) {
			trunOnTime = "18:00";
		}
		if (trunOffTime == null || !trunOnTime.contains(":")) {
			trunOffTime = "19:00";
		}
		turnOnLayout = (RelativeLayout) layout.findViewById(R.id.turnonPicker);
		turnOffLayout = (RelativeLayout) layout.findViewById(R.id.turnoffpicker);
		remindWheelViewHourTurnOn = (WheelView) layout.findViewById(R.id.turnon_hour);
		remindWheelViewMinuteTurnOn = (WheelView) layout.findViewById(R.id.turnon_minute);
		remindWheelViewHourTurnOff= (WheelView) layout.findViewById(R.id.turnoff_hour);
		remindWheelViewMinuteTurnOff= (WheelView) layout.findViewById(R.id.turnoff_minute);

		switch (viewId) {
		case R.id.common_lmap_open_time:
			// Only the wheel pair for the chosen time is shown; the new remindPicker is the one
			// btn_sure reads.
			setPickerType(1);
			turnOffLayout.setVisibility(View.GONE);
			turnOnLayout.setVisibility(View.VISIBLE);
			remindPicker = new WheelTimePicker(3,
					remindWheelViewHourTurnOn,
					remindWheelViewMinuteTurnOn);
			remindPicker.initDateTimePicker(trunOnTime.substring(0, 2), trunOnTime.substring(3, 5));
			break;
		case R.id.common_lmap_close_time:
			setPickerType(2);
			turnOffLayout.setVisibility(View.VISIBLE);
			turnOnLayout.setVisibility(View.GONE);
			remindPicker = new WheelTimePicker(3,
					remindWheelViewHourTurnOff,
					remindWheelViewMinuteTurnOff);
			remindPicker.initDateTimePicker(trunOffTime.substring(0, 2), trunOffTime.substring(3, 5));
			break;
		default:
			break;
		}
	}  


	private void setPickerType (int pickerType) {
		this.pickerType = pickerType;
	}
	
	public void showTwoBtnDialog(String note,String btn_text) {
		// dialog参数设置
		if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
			bluetoothDialog.dismiss();
		}
		bluetoothDialog = new Dialog(this, R.style.dialog); // 创建自定义样式dialog
		bluetoothDialog.setContentView(R.layout.dialog_bluetooth);
		TextView tvTitle = (TextView) bluetoothDialog.findViewById(R.id.bluetooth_state_note);
		tvTitle.setText(note);
		final Button btnConfirm = (Button) bluetoothDialog.findViewById(R.id.bluetooth_btn);
		btnConfirm.setText(btn_text);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's action is chosen by its text: the open-Bluetooth label asks the
				// system to enable the adapter, and the connect label opens DeviceScanActivity.
				if(btnConfirm!=null&&btnConfirm.getText()!=null&&btnConfirm.getText().equals(getString(R.string.main_bluetooth_open_btn))){
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);	
					act.startActivityForResult(enableIntent, BLUETOOTH_ENABLE_REQUEST);
				}else if(btnConfirm!=null&&btnConfirm.getText()!=null&&btnConfirm.getText().equals(getString(R.string.main_bluetooth_conect_btn))){
					Intent scanIntent = new Intent(act, DeviceScanActivity.class);
					act.startActivity(scanIntent);
				}
				bluetoothDialog.dismiss();
			}
		});
		DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				// Consumes the first back press, so the prompt cannot be closed with the back key.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}
			}
		};
		bluetoothDialog.setOnKeyListener(keylistener);
		bluetoothDialog.show(); 
		WindowManager m = bluetoothDialog.getWindow().getWindowManager();
		Display d = m.getDefaultDisplay(); //为获取屏幕宽、高
		WindowManager.LayoutParams p = bluetoothDialog.getWindow().getAttributes(); //获取对话框当前的参数值
		Point outSize = new Point();
		d.getSize(outSize);
		// Widens the dialog to the screen width minus 5 pixels and pins it to the top.
		p.width = outSize.x -5; //宽度设置
		p.gravity = Gravity.TOP;
		bluetoothDialog.setCanceledOnTouchOutside(false);
		bluetoothDialog.getWindow().setAttributes(p); //设置生效
	}

	/**
	 * Turns a ring slot into its position among enabled colours, the value sent as the current
	 * colour; every path returns 0 when nothing fits.
	 */
	private int calTheIndexYouRealyAre(List<YimiColor> yimiColoes,int mySourIndex,boolean isTrunOn){
		if(yimiColoes != null){
			// For a slot that is on, this counts the enabled slots before it: with flags 1,0,1,1
			// and slot 3 it counts slots 0 and 2, giving 2; it returns 0 if the slot itself is
			// disabled.
			if(isTrunOn){
				int count=0;
				for (int i=0; i<yimiColoes.size();i++) {
					if (yimiColoes.get(i).flag == 1) { 
						if(mySourIndex == i){
							return count;
						}
						count++;
					}
				}
				return 0;
			}else{
				// Last slot turned off: the result is the rank of the last enabled colour, so four
				// enabled colours give 3.
				if(mySourIndex == 6){
					int count=0;
					for (int i=0; i<yimiColoes.size();i++) {
						if (yimiColoes.get(i).flag == 1) { 
							count++;
						}
					}
					
					if(count != 0){
						count = count -1;
						return count;
					}else{
						return 0;
					}
				}else{
					// For another slot turned off, this finds the next enabled slot after it;
					// index stays 0 when there is none, since a found index is always at least
					// mySourIndex plus 1.
					int index=0;
					for(int i=mySourIndex+1;i<yimiColoes.size();i++){
						if(yimiColoes.get(i).flag == 1){
							index = i;
							break;
						}
					}
					int count=0;
					// No enabled slot follows, so this falls back to the last enabled slot before
					// it: flags 1,1,0,0,0,0,0 and slot 2 give 2 minus 1, which is 1.
					if(index == 0){
						for(int i=0;i<mySourIndex;i++){
							if(yimiColoes.get(i).flag == 1){
								count++;
							}
						}
						if(count != 0){
							count = count -1;
							return count;
						}else{
							return 0;
						}
					}else{
							// Rank of the next enabled slot: flags 1,1,0,1 and slot 2 give index
							// 3, with slots 0 and 1 counted, which is 2.
							for(int i=0;i<index;i++){
								if(yimiColoes.get(i).flag == 1){
									count++;
								}
							}
						
						if(count != 0){
							return count;
						}else{
							return 0;
						}
					}
				}
			}
		}
		return 0;
	}
	/**
	 * Screen height in pixels from the context's resource metrics.
	 */
	public int getDisplayHeight(Context ctx) {

		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

		LogSDK.e(TAG,"---getDisplayHeight---"+dm.heightPixels);

		return dm.heightPixels;

	}
	
	/**
	 * Screen width in pixels; onCreate uses it as the side of the square layout.
	 */
	public int getDisplayWidth(Context ctx) {

		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

		LogSDK.e(TAG,"---getDisplayWidth---"+dm.widthPixels);

		return dm.widthPixels;

	}
}
