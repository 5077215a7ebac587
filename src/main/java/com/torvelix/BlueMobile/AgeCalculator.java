/*
 * Computes whole years from a birth date to today, subtracting one when today's day of the year
 * comes before the birthday's; the month is Calendar's zero-based value.
 */
package com.torvelix.BlueMobile;

import java.util.Calendar;

public class AgeCalculator
{
	public static int getAge( int birthYear, int birthMonth, int birthDay )
    {
        Calendar birth = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        birth.set( birthYear, birthMonth, birthDay );
        int years = today.get( Calendar.YEAR ) - birth.get( Calendar.YEAR );
        if( today.get( Calendar.DAY_OF_YEAR ) < birth.get( Calendar.DAY_OF_YEAR ) )
            years--;
        return years;
    }
}
