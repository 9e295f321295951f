/*
 * Estimates body mass index from free-text height and weight whose units are not fixed. Each
 * string is split into at most two numbers, such as feet and inches or pounds and ounces. A unit
 * word after the first number changes how the numbers combine. Several BMI formulas are then
 * tried, and the one nearest a typical value wins if it lies between 8 and 65. Returns that value
 * formatted to one decimal, or null.
 */
package com.rallevex.esh.medibilgi;

import java.text.NumberFormat;
import java.text.ParseException;

public final class BmiCalculator
{
    public static String calculateBmi(String heightString, String weightString)
    {
        Float height = null;

        String[] parts = tokenize(heightString);
        float[] nums = parseNumbers(parts);
        
        if (nums == null) {
            height = null;
        }
        else if (heightString.substring(parts[0].length()).trim().startsWith(AppResources.getString(R.string.inches_abbrev))) {
            height = nums[0] / 12;
        }
        else if (nums.length == 1) {
            height = nums[0];
        }
        else {
            // Two numbers are read as feet and inches: 5 and 6 give 5.5.
            height = nums[0] + nums[1] / 12;
        }

        Float weight = null;
        
        parts = tokenize(weightString);
        nums = parseNumbers(parts);
        
        if (nums == null) {
            weight = null;
        }
        else {
            String unit = weightString.substring(parts[0].length()).trim();
            
            if (unit.startsWith(AppResources.getString(R.string.ounces))
                || unit.startsWith(AppResources.getString(R.string.ounces_abbrev))) {
                // An ounces unit divides the first number by 16: 32 gives 2 pounds.
                weight = nums[0] / 16;
            }
            else if (unit.startsWith(AppResources.getString(R.string.stones_abbrev))) {
                // Stones and pounds: 11 and 4 give 158; stones alone: 11 gives 154.
                weight = 14 * nums[0] + (nums.length > 1 ? nums[1] : 0);
            }
            else if (nums.length == 1) {
                weight = nums[0];
            }
            else {
                // Two numbers without a recognized unit are read as pounds and ounces: 150 and 8
                // give 150.5.
                weight = nums[0] + nums[1] / 16;
            }
        }

        float bmi = 0;
        
        if (height == null || weight == null) {
            bmi = 0;
        }
        else if (height <= 0 || weight <= 0) {
            bmi = 0;
        }
        else {
            // Candidate for pounds and feet; 4.88 is about 703 divided by 144, the inches-squared
            // factor.
            bmi = 4.88f * weight / (height * height);
            float poundsFeet = bmi;

            bmi = 703 * weight / (height * height);
            float imperial = bmi;

            //now the metric
            bmi = weight / (height * height);

            // Heights between 3 and 10 are taken as feet, so the metric candidate becomes the feet
            // result.
            if (height > 3 && height < 10) {
                bmi = poundsFeet;
            }

            float metric = bmi;

            // Candidate for kilograms and centimeters: 70 at 175 gives about 22.9.
            float centimeters = weight / ((height / 100) * (height / 100));

            //choose the candidate closest to a typical value
            float ideal = 21.7f;

            // Starting from MAX_VALUE lets the first test take poundsFeet for any finite value.
            // Each later candidate replaces the choice when it is at least as close to 21.7, so
            // ties go to the later one.
            bmi = Float.MAX_VALUE;

            if (!(Math.abs(bmi - ideal) < Math.abs(poundsFeet - ideal))) {
                bmi = poundsFeet;
            }

            if (!(Math.abs(bmi - ideal) < Math.abs(imperial - ideal))) {
                bmi = imperial;
            }

            if (!(Math.abs(bmi - ideal) < Math.abs(metric - ideal))) {
                bmi = metric;
            }

            if (!(Math.abs(bmi - ideal) < Math.abs(centimeters - ideal))) {
                bmi = centimeters;
            }

            // For 150 and 5.5 the candidates are about 24.2, 3486, 24.2 and 49587, so 24.2 is
            // kept.
            if (!(bmi >= 8 && bmi <= 65)) {
                // Chosen bmi estimate is not realistic. Discard it
                bmi = 0;
            }
        }
        
        String bmiString = null;

        if (bmi > 0) {
            bmiString = formatNumber(bmi, 1);
        }
        
        return bmiString;
    }
    
    private static String[] tokenize(String s)
    {
        // Splits on runs of letters, quotes and whitespace, so 5'6" yields 5 and 6. A leading
        // letter yields an empty first token, which fails to parse.
        return (s == null) ? null : s.split("['\"\\sa-zA-Z]+");
    }

    private static float[] parseNumbers(String[] tokens)
    {
        if (tokens == null || tokens.length == 0) {
            return null;
        }

        Float firstNumber = parseFloat(tokens[0]);
        int i = 1;

        if (null == firstNumber) {
            return null;
        }

        Float secondNumber = null;

        // Unparsable tokens are skipped until a second number is found; anything after it is
        // ignored.
        while (null == secondNumber && i < tokens.length) {
            secondNumber = parseFloat(tokens[i]);
            i += 1;
        }

        if (null == secondNumber) {
            return new float[] {firstNumber};
        }
        else {
            return new float[]{firstNumber, secondNumber};
        }
    }

    public static String formatNumber(float n, int precision)
    {
        NumberFormat format = NumberFormat.getInstance();

        format.setMinimumIntegerDigits(1);
        // Uses the default locale's separators; at least one integer digit keeps 0.5 from printing
        // as .5.
        format.setMaximumFractionDigits(precision);

        return format.format(n);
    }
    
    public static Float parseFloat(String s)
    {
        if (s == null) {
            return null;
        }
        
        Float f = null;
        
        NumberFormat format = NumberFormat.getInstance();
        
        try {
            // NumberFormat.parse uses the default locale and reads a leading number, ignoring
            // trailing text; an unparsable string gives null.
            Number n = format.parse(s.trim());
            f = n.floatValue();
        }
        catch (ParseException e) {
            f = null;
        }
        
        return f;
    }
}
