/*
 * Holds a patient's details as public fields, with Gender starting as Male, and computes age in
 * whole years between two dates.
 */
package LorreLor;

import java.util.Calendar;
import java.util.Date;

public class Patient {
    public String FirstName;
    public String LastName;
    public EGender Gender = EGender.Male;
    public Date BirthDate;
    public int Height;
    public int Weight;
    public String Address;
    public String Email;
    public String Phone;
    public String Mobile;
    public String UniqueId;
    public String Custom;
    public boolean IsEmergency;
    /**
     * Subtracts calendar years, then takes one away if the reference month and day fall before the
     * birth month and day. Someone born in May and measured in April 43 years later gets 42. A
     * null today uses the current time, and a 29 February birth is not yet counted on 28 February
     * of a non-leap year.
     */
    public  static int calculateAge(Date birthDate, Date today)
    {
        Calendar birthDay = Calendar.getInstance();
        birthDay.setTime (birthDate);
        Calendar now = Calendar.getInstance();
        if (today != null)
            now.setTime(today);
        int yearDifference = now.get(Calendar.YEAR) - birthDay.get(Calendar.YEAR);

        if (now.get(Calendar.MONTH) < birthDay.get(Calendar.MONTH) ||
                (now.get(Calendar.MONTH) == birthDay.get(Calendar.MONTH) &&
                        now.get(Calendar.DAY_OF_MONTH) < birthDay.get(Calendar.DAY_OF_MONTH))) {
            yearDifference--;
        }
        return yearDifference;
    }

    public enum  EGender
    {
        Male,
        Female,
        Unspecified
    }
}
