package com.pelvano.spiritlamp.view.wheel;

/**
 * 时间选择: an hour wheel (0-23) and a minute wheel (0-59).
 */
public class WheelTimePicker {

	private WheelView wv_hours;
	private WheelView wv_mins;

	/**
	 * @param type  选择器类型, 3 = 时:分
	 */
	public WheelTimePicker(int type, WheelView hour, WheelView minute) {
		this.wv_hours = hour;
		this.wv_mins = minute;
	}

	/**
	 * Seeds the wheels from two-digit fields such as "07" and "05".
	 */
	public void initDateTimePicker(String hour, String minute) {
		wv_hours.setMinValue(0);
		wv_hours.setMaxValue(23);
		wv_hours.setValue(Integer.parseInt(hour));
		wv_mins.setMinValue(0);
		wv_mins.setMaxValue(59);
		wv_mins.setValue(Integer.parseInt(minute));
	}

	public int getHour() {
		return wv_hours.getValue();
	}

	public int getMinute() {
		return wv_mins.getValue();
	}
}
