/*
 * Pairs each alarm category with a fixed integer type and a title string resource; NONE carries -1
 * instead of a resource id.
 */
package de.lanbemex.groupalarm.data;

import de.lanbemex.groupalarm.R;

public enum AlarmType {
	NONE(0, -1),
	ALARM(-1, R.string.alarms),
	INFO(-2, R.string.info_alarms),
	WEATHER(-3, R.string.weather_alarm);

	private int type;
	private int titleId;

	AlarmType(int type, int titleId){
		this.type = type;
		this.titleId = titleId;
	}

	public int getType(){
		return type;
	}

	public int getTitleId(){
		return titleId;
	}
}
