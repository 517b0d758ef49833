package com.solvito.tiku.info;

/**
 * A study alarm at Hour:Minute:Seconds. Equal alarms share the time alone, so a probe holding the
 * wall-clock time finds the stored entry, whose state decides sound (true) or vibration (false).
 */
public class TimerAlarm {
	public int Hour;
	public int Minute;
	public int Seconds;
	public boolean isAlarm;
	public boolean state;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TimerAlarm)) {
			return false;
		}
		TimerAlarm other = (TimerAlarm) o;
		return Hour == other.Hour && Minute == other.Minute && Seconds == other.Seconds;
	}

	@Override
	public int hashCode() {
		return (Hour * 60 + Minute) * 60 + Seconds;
	}
}
