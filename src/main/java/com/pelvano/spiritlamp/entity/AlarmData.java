/*
 * Holds one alarm entry and moves it between Android components as a Parcelable. The entry has an
 * id, hour and minute, a weekday flag byte, an on/off byte, an interval, reminder text, a source
 * byte, a second switch byte and an AlarmOperateType tag. writeToParcel and
 * CREATOR.createFromParcel must keep the same field order and widths. The operate type is not
 * parceled, so an unparceled copy always reads Invalid. Equality and hashing depend only on mId,
 * so collections treat entries with the same id as the same alarm.
 */
package com.pelvano.spiritlamp.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 闹钟数据
 *
 */
public class AlarmData implements Parcelable{
	
	/**
	 * 来自手机
	 */
	public static final byte FROM_MOBILE = 0;
	
	/**
	 * 来自电脑
	 */
	public static final byte FROM_PC = 1;
	
	/**
	 * 灭灯
	 */
	public static final int SWITCH_OFF = 0;
	
	/**
	 * 亮灯
	 */
	public static final int SWITCH_ON  = 1;
	
	/**
	 * 操作类型
	 */
	AlarmOperateType mAlarmOperateType = AlarmOperateType.Invalid; 
	
	/**
	 * 编号
	 */
	byte mId;
	
	/**
	 * 小时(0--23)
	 */
	byte mHour;
	
	/**
	 * 分钟(0--59)
	 */
	byte mMinute;
	
	/**
	 * 星期标志位
	 */
	byte mDaysOfWeek;
	
	/**
	 * 开关(1开，0关)
	 */
	byte mAlarmSwitch;
	
	/**
	 * 间隔时间
	 */
	int mIntervalTime;
	
	/**
	 * 提醒内容
	 */
	String mNotification;
	
	/**
	 * 数据来自手机还是电脑
	 */
	byte mFromDevice;
	
	/**
	 * 久坐提醒开关
	 */
	byte mIntelligentRemindSwitch;
	
	/**
	 * Leaves every field at its default: numbers 0, text null and operate type Invalid. CREATOR
	 * relies on this and then fills the parceled fields directly.
	 */
	public AlarmData(){
	
	}
	
	/**
	 * @param id 编号
	 * @param hour 小时(0--23)
	 * @param minute 分钟(0--59)
	 * @param daysOfWeek 星期标志位
	 * @param alarmSwitch 开关 
	 * @param intervalTime 间隔时间
	 * @param fromDevice 数据来自手机还是电脑
	 */
	public AlarmData(byte id,byte hour,byte minute,byte daysOfWeek,byte alarmSwitch,int intervalTime,byte fromDevice){
		// Sets only the seven given fields; mNotification stays null, mIntelligentRemindSwitch
		// stays 0 and the operate type stays Invalid until their setters are called.
		mId=id;
		mHour=hour;
		mMinute=minute;
		mDaysOfWeek=daysOfWeek;
		mAlarmSwitch=alarmSwitch;
		mIntervalTime=intervalTime;
		mFromDevice=fromDevice;
	}
	
	/**
	 * @return 操作类型
	 */
	public AlarmOperateType getAlarmOperateType() {
		return mAlarmOperateType;
	}

	/**
	 * @param alarmOperateType 操作类型
	 */
	public void setAlarmOperateType(AlarmOperateType alarmOperateType) {
		this.mAlarmOperateType = alarmOperateType;
	}
	
	public void setId(byte id){
		mId=id;
	}
	
	public byte getId(){
		return mId;
	}
	
	public void setDaysOfWeek(byte daysOfWeek){
		mDaysOfWeek=daysOfWeek;
	}
	
	public byte getDaysOfWeek(){
		return mDaysOfWeek;
	}
	
	public void setAlarmSwitch(byte alarmSwitch){
		mAlarmSwitch=alarmSwitch;
	}
	
	public byte getAlarmSwitch(){
		return mAlarmSwitch;
	}
	
	public void setIntervalTime(int intervalTime){
		mIntervalTime=intervalTime;
	}
	
	public int getIntervalTime(){
		return mIntervalTime;
	}
	
	public byte getHour() {
		return mHour;
	}

	public void setHour(byte hour) {
		this.mHour = hour;
	}

	public byte getMinute() {
		return mMinute;
	}

	public void setMinute(byte minute) {
		this.mMinute = minute;
	}

	public String getNotification() {
		return mNotification;
	}

	public void setNotification(String notification) {
		this.mNotification = notification;
	}
	
	/**
	 * @return  数据来自手机还是电脑
	 */
	public byte getFromDevice() {
		return mFromDevice;
	}

	/**
	 * @param fromDevice 数据来自手机还是电脑
	 */
	public void setFromDevice(byte fromDevice) {
		this.mFromDevice = fromDevice;
	}

	/**
	 * @return  久坐提醒开关
	 */
	public byte getIntelligentRemindSwitch() {
		return mIntelligentRemindSwitch;
	}

	/**
	 * @param intelligentRemindSwitch 久坐提醒开关
	 */
	public void setIntelligentRemindSwitch(byte intelligentRemindSwitch) {
		this.mIntelligentRemindSwitch = intelligentRemindSwitch;
	}
	
	@Override
	public boolean equals(Object o) {
		AlarmData alarmData=(AlarmData)o;
		// Only the id is compared, so an alarm at 07:00 and one at 22:30 that both have id 3 are
		// equal, which lets a list find or remove an entry by id alone.
		if(alarmData.getId()==mId){
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Widening the byte to Integer keeps the hash equal to the id value (id 5 hashes to 5),
		// matching equals, which also looks only at the id.
		return Integer.valueOf(mId).hashCode();
	}

	@Override
	public String toString() {
		return "IAlarmData [mId=" + mId + ", mHour=" + mHour + ", mMinute="
				+ mMinute + ", mDaysOfWeek=" + mDaysOfWeek + ", mAlarmSwitch="
				+ mAlarmSwitch + ", mIntervalTime=" + mIntervalTime
				+ ", mNotification=" + mNotification + ", mFromDevice="
				+ mFromDevice + ", mIntelligentRemindSwitch="
				+ mIntelligentRemindSwitch + ", mAlarmOperateType="
				+ mAlarmOperateType + "]";
	}

	public byte[] getBytes(){
		return null;
	}
	
	
	
	public static final Parcelable.Creator<AlarmData> CREATOR
	= new Parcelable.Creator<AlarmData>() {
		// Reads fields in exactly the order and widths that writeToParcel wrote them; reordering
		// either side, or reading a byte field with readInt, shifts every later field.
		public AlarmData createFromParcel(Parcel in) {
		    AlarmData alarm = new AlarmData();
			alarm.mId = in.readByte();
			alarm.mHour = in.readByte();
			alarm.mMinute = in.readByte();
			alarm.mDaysOfWeek = in.readByte();
			alarm.mAlarmSwitch = in.readByte();
			alarm.mIntervalTime = in.readInt();
			alarm.mNotification = in.readString();
			alarm.mFromDevice = in.readByte();
			alarm.mIntelligentRemindSwitch = in.readByte();
			return alarm;
		}
	
		public AlarmData[] newArray(int size) {
			return new AlarmData[size];
		}
	};
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the layout that createFromParcel reads back, so a new field must be added
		// at the same position on both sides.
		dest.writeByte(mId);
		dest.writeByte(mHour);
		dest.writeByte(mMinute);
		dest.writeByte(mDaysOfWeek);
		dest.writeByte(mAlarmSwitch);
		dest.writeInt(mIntervalTime);
		dest.writeString(mNotification);
		dest.writeByte(mFromDevice); 
		dest.writeByte(mIntelligentRemindSwitch);
	}
	
	/**
	 * Tags what an AlarmData is meant for; Invalid is the value on new and unparceled objects.
	 */
	public enum AlarmOperateType {
		GetAlarm,SendAlarm,DeleteAlarm,Invalid;
	};
	
}
