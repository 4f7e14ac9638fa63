/*
 * Formats the created_date column for the calls_text4 view and leaves every other column to the
 * adapter's default binding by returning false. Calls under seven days old show a relative age,
 * such as 2 hrs ago. Older calls fall back to a US-locale time-of-day string when they are on the
 * current calendar day, and to a medium date otherwise.
 */
package com.wp.callerid;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class CallLogViewBinder implements ViewBinder {

    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        
        // Binding time
        if (view.getId() == R.id.calls_text4) {
        	
            TextView timeControl = (TextView) view;
            String time = cursor.getString(columnIndex);            
            // A null or non-numeric column makes parseLong throw NumberFormatException.
            long timeInMilli = Long.parseLong(time); 
            Date date = new Date(timeInMilli);
            
            Date currentDate = new Date();
            String finalTime = calcTime(timeInMilli);            
            // calcTime returns an empty string only for calls at least seven days old, which sends
            // them to absolute formatting.
            if(finalTime.trim().length()==0){             	
            	// getMonth is zero-based, hence the +1, and getYear counts years since 1900. Both
            	// dates are in local time, so March 5 in 2024 becomes 3/5/124, and the strings are
            	// equal only on the same calendar day.
            	String currentDayTime = (currentDate.getMonth()+1)+"/"+currentDate.getDate()+"/"+currentDate.getYear();
            	String logDayTime = (date.getMonth()+1)+"/"+date.getDate()+"/"+date.getYear();            	
            	boolean isToday = false;
            	if(logDayTime.equals(currentDayTime)){
            		isToday = true;
            	}
            	DateFormat df = null;            	
            	if(isToday){  // current date   
            		df = DateFormat.getTimeInstance(DateFormat.SHORT,Locale.US);                
            	}else{              
            		df = DateFormat.getDateInstance(DateFormat.MEDIUM,Locale.US);                
            	}            	
            	finalTime = df.format(date);
            }
            
            timeControl.setText(finalTime);
            
            return true;
        }
        // Other columns: return false and use default binding
        return false;

    }
    
    /**
     * Each threshold overwrites the previous text with a larger unit, using truncating integer
     * division. For example, 7,500,000 ms gives 7500 secs, then 125 mins, then 2 hrs, so the
     * result is 2 hrs ago. 30 hrs gives 1 day ago, and 200 hrs gives 8 days, which returns an
     * empty string. A timestamp in the future gives a negative secs value, such as -5 secs ago.
     */
    private String calcTime(long time){
    	long currTime = System.currentTimeMillis(); 
    	long diff = (currTime - time)/1000;
    	long secs = diff;
    	long mins = 0;
    	long hrs = 0;
    	long days = 0;
    	String strDisplayTime = secs+" "+"secs ago";
    	
    	if(secs>=60){
    		mins = secs/60;
    		strDisplayTime = mins+" ";
    		if(mins==1)
    			strDisplayTime += "min ago";
    		else
    			strDisplayTime += "mins ago";
    	}
    	
    	if(mins>=60){
    		hrs = mins/60;
    		strDisplayTime = hrs+" ";
    		if(hrs==1)
    			strDisplayTime += "hr ago";
    		else
    			strDisplayTime += "hrs ago";
    	}
    	
    	if(hrs>=24){
    		days = hrs/24;	    		
    		if(days>=7){
    			strDisplayTime = "";
    		}else{
    			strDisplayTime = days+" ";
        		if(days==1)
        			strDisplayTime += "day ago";
        		else
        			strDisplayTime += "days ago";
    		}	    		
    	}    	
    	
    	return strDisplayTime;    	     	
    }
}
