/*
 * Runs the Luhn checksum over a digit string, walking from the rightmost digit.
 */
package com.obsaria.sdk;

public class Luhn
{
    /**
     * @return true when the digit string passes the Luhn checksum
     */
    public static boolean Check(String number)
    {
        int sum = 0;
        boolean doubled = false;
        // Every second digit from the right is doubled, and a result over 9 loses 9: "59" gives 9
        // + (10 − 9) = 10, which passes.
        for (int i = number.length() - 1; i >= 0; i--)
        {
            char c = number.charAt(i);
            // Any non-digit, such as a dash from formatted input, fails the check at once; an
            // empty string passes because the sum stays 0.
            if (!Character.isDigit(c))
            {
                return false;
            }
            int digit = c - '0';
            if (doubled)
            {
                digit *= 2;
                if (digit > 9)
                {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
