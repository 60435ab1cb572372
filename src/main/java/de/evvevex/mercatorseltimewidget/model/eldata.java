/*
 * Holds one snapshot of the game calendar and invasion status, filled by Gson from the service's
 * JSON response or by the defaults of the no-arg constructor. It turns the raw fields into values
 * the service reads: the time of day in seconds, a formatted clock string, and invasion and
 * special-day flags. The special-day flag depends on the no-arg default name, so a fresh object
 * counts as a normal day with no invasion. The service's clock method writes back projected hours
 * and minutes through the setters.
 */
package de.evvevex.mercatorseltimewidget.model;

import android.util.Log;

import java.io.Serializable;
import java.util.Locale;

public class eldata implements Serializable {

	private int GameDay;
	private int GameHour;
    private int GameMonth;
    private int GameYear;
    private int GameMinute;
    private int GameSecond;
    private long Timestamp;
    private long Gametimestamp;
    private String GameDayName;
    private String GameDayDescription;
    private String GameDayRolePlay;
    private int GIWS_Monsters;
    private String GIWS_Text;
    private long GIWS_date_diff;
    
	public eldata(int gameDay, int gameHour, int gameMonth, int gameYear,
			int gameMinute, int gameSecond, long timestamp, long gametimestamp,
			String gameDayName, String gameDayDescription,
			String gameDayRolePlay, int GIWS_Monsters, String GIWS_Text, long GIWS_date_diff) {
		super();
		GameHour = gameHour;
		GameDay = gameDay;
		GameMonth = gameMonth;
		GameYear = gameYear;
		GameMinute = gameMinute;
		Timestamp = timestamp;
		Gametimestamp = gametimestamp;
		GameDayName = gameDayName;
		GameDayDescription = gameDayDescription;
		GameDayRolePlay = gameDayRolePlay;
		this.GIWS_Monsters = GIWS_Monsters;
		this.GIWS_Text = GIWS_Text;
		this.GIWS_date_diff = GIWS_date_diff;
		// Adds the seconds between the two timestamps, modulo 60; example: gameSecond 50 and a gap
		// of 25000 ms store 75, which getGameSecond reads as 15.
		GameSecond = gameSecond + (((int) ((timestamp - gametimestamp)/1000)) % 60);
	}

	
	/**
	 * Gson calls this before setting fields, so these values remain for any key the JSON lacks.
	 */
	public eldata() {
		GameDay = 0;
		GameMonth = 0;
	    GameYear = 0;
		GameHour= 0;
	    GameMinute = 0;
	    GameSecond = 0;
	    GameDayName = "Normal Day";
	    GameDayDescription = "Just an ordinary Day";
	    GameDayRolePlay = "";
		GIWS_Monsters = 0;
		GIWS_Text = "";
		GIWS_date_diff = 0;
	}

	
	public String getGIWS_Text() {
		return GIWS_Text;
	}


	public void setGIWS_Text(String gIWS_Text) {
		GIWS_Text = gIWS_Text;
	}


	public long getTimestamp() {
		return Timestamp;
	}
	public void setTimestamp(long timestamp) {
		Timestamp = timestamp;
	}
	public long getGametimestamp() {
		return Gametimestamp;
	}
	public void setGametimestamp(long gametimestamp) {
		Gametimestamp = gametimestamp;
	}
	public int getGameHour() {
		return GameHour;
	}
	public void setGameHour(int gameHour) {
		GameHour = gameHour;
	}
	public int getGameDay() {
		return GameDay;
	}
	public void setGameDay(int gameDay) {
		GameDay = gameDay;
	}
	public int getGameMonth() {
		return GameMonth;
	}
	public void setGameMonth(int gameMonth) {
		GameMonth = gameMonth;
	}
	public int getGameYear() {
		return GameYear;
	}
	public void setGameYear(int gameYear) {
		GameYear = gameYear;
	}
	public int getGameMinute() {
		return GameMinute;
	}
	public void setGameMinute(int gameMinute) {
		GameMinute = gameMinute;
	}
	public String getGameDayName() {
		return GameDayName;
	}
	public void setGameDayName(String gameDayName) {
		GameDayName = gameDayName;
	}
	public String getGameDayDescription() {
		return GameDayDescription;
	}
	public void setGameDayDescription(String gameDayDescription) {
		GameDayDescription = gameDayDescription;
	}
	public String getGameDayRolePlay() {
		return GameDayRolePlay;
	}
	public void setGameDayRolePlay(String gameDayRolePlay) {
		GameDayRolePlay = gameDayRolePlay;
	}
	public int getGIWS_Monsters() {
		return GIWS_Monsters;
	}
	public void setGIWS_Monsters(int gIWS_Monsters) {
		GIWS_Monsters = gIWS_Monsters;
	}
	public long getGIWS_date_diff() {
		return GIWS_date_diff;
	}
	public void setGIWS_date_diff(long gIWS_date_diff) {
		GIWS_date_diff = gIWS_date_diff;
	}




	public String getGameTime(boolean seconds) {
		// The hour is not padded while minutes and seconds are; hour 7, minute 5, second 9 gives
		// "7:05" or "7:05:09".
		return (seconds) ? (GameHour + ":" + String.format(Locale.ENGLISH, "%02d", getGameMinute()) + ":" + String.format(Locale.ENGLISH, "%02d", getGameSecond())) : (GameHour + ":" + String.format(Locale.ENGLISH, "%02d", getGameMinute()));
	}


	public boolean isday() {
		// Examples: 0:30 is false, 0:40 true, 3:35 true, 3:36 false.
		return ((GameHour != 0 || GameMinute > 35) && (GameHour < 3 || GameMinute <= 35));
	}


	public long syncronizetime() {
		// Returns the milliseconds until one second past the next game minute; second 15 gives
		// 61000 - 15000 = 46000.
		long gameSecondMillis = (getGameSecond() * 1000) ;
		long timetillnewminstart = (60000 + 1000) - gameSecondMillis ;
		return timetillnewminstart ;
	}


	public boolean isInvasion() {
		boolean ret ;
        // Any nonzero count counts as an invasion, including a negative one.
        if (getGIWS_Monsters() != 0) {
        	Log.d("ISINVASION",""+getGIWS_Monsters());
        	ret = true ; 
        } else {
			ret = false ;
		}
		return ret ;
			
	}

	public int getGameSecond() {
		// Keeps the result in 0 to 59 even when the constructor stored a larger sum.
		return ((GameSecond) % 60) ;
	}
	
	public int getEltime() {
		// Example: 2:03:04 gives 7200 + 180 + 4 = 7384.
		return (getGameHour() * 3600) + (getGameMinute() * 60) + getGameSecond() ;
	}
	
	public void setGameSecond(int second) {
		GameSecond = second; 
	}


	public boolean isSpecialDay() {

		// Compares the name with the no-arg default, so a fresh object is never special.
		return ((!getGameDayName().equals("Normal Day"))) ;

	}
}
