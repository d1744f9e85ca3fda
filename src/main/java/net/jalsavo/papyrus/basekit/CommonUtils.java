/*
 * Turns strings into numbers, either falling back to a caller default or, in atof, reading the
 * longest valid leading part instead of failing.
 */
package net.jalsavo.papyrus.basekit;

public class CommonUtils {
	
	public static int strToInt(String strNum, int defaultValue)
	{		
		// Null or empty input returns the default silently; text such as "12a" or digits beyond
		// the int range is logged and also gives the default.
		if (strNum == null || strNum.length() == 0)
			return defaultValue;
			
		int retval = defaultValue;
			
		try 
		{
			retval = Integer.parseInt(strNum);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
			
		return retval;
	}
	
	public static int hexStrToInt(String strNum, int defaultValue)
	{		
		if (strNum == null || strNum.length() == 0)
			return defaultValue;
			
		int retval = defaultValue;
			
		try 
		{
			// Radix 16 reads "ff" as 255 and "-1f" as -31, but a "0x" prefix fails and yields the
			// default.
			retval = Integer.parseInt(strNum, 16);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
			
		return retval;
	}
	
	public static float strToFloat(String strNum, float defaultValue)
	{
		if (strNum == null || strNum.length() == 0)
			return defaultValue;
		
		float retval = defaultValue;
		
		try
		{
			retval = Float.parseFloat(strNum);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return retval;
	}  
	
    // Lenient float parser; a sign is only honoured as the first character.
    public static float atof(String floatStr)
    {
    	float retval = 0;
    	boolean isMinusValue = false;
    	float lengthOfFraction = 1;
    	
		// Trace of "-12.5x": '-' sets the sign, the digits build 12, '.' sets the divisor to 10,
		// '5' adds 0.5 and 'x' stops, giving -12.5; an empty string gives 0.
		for (int i = 0; i < floatStr.length(); i++)
		{
			char ch = floatStr.charAt(i);
			
			if (ch == '-' || ch == '+')
            {
                if (i == 0)
                {
                    if (ch == '-')
                        isMinusValue = true;
                    else
                        isMinusValue = false;
                }
                else
                {
                	// A sign after the first character ends parsing, so "3-4" gives 3.
                	break;
                }
                
                continue;
            }
            else if (ch == '.')
            {
                // A second decimal point ends parsing.
                if (lengthOfFraction > 1)
                	break;
                	
                lengthOfFraction *= 10;
                
                continue;
            }
            else if (ch < '0' || ch > '9')
            {
                break;
            }
		
			if (lengthOfFraction == 1)
				retval = retval*10 + (ch - '0');
            else
            {
            	// Each fraction digit is scaled by the next power of ten.
            	retval += (ch - '0') / lengthOfFraction;
            	lengthOfFraction *= 10;
            }
		}
        	
        if (isMinusValue)
        	retval *= -1;
	
        return retval;
    }
}
