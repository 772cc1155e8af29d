/*
 * Mutable holder for one calendar event's fields; start and end default to the moment of creation.
 */
package jp.ralvinor.myschedule.cvit2014;

import java.util.Calendar;

class MyCalendarEvent {
	public String title_ = "";
	public String eventLocation_ = "";
	public String description_ = "";
	public Calendar dtstart_ = Calendar.getInstance();
	public Calendar dtend_ = Calendar.getInstance();
	public int alert_ = 0;
	public int alertTime_ = 0;
}
