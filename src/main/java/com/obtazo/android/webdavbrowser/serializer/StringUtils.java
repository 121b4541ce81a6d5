/*
 * Splits a string at each literal occurrence of a divider (not a regular expression), with
 * optional trimming of parts and an optional cap on their count; the shorter overloads pass limit
 * -1 or no trimming.
 */
package com.obtazo.android.webdavbrowser.serializer;

import java.util.ArrayList;

public class StringUtils {
  
  /**
   * Splits the input at each occurrence of the divider, keeping empty parts
   * between dividers. A trailing empty part is not added.
   */
  public static String[] splitString(String input, String divider) {
    return splitString(input, divider, -1, false);
  }

  public static String[] splitString(String input, String divider, boolean trimEnabled) {
    return splitString(input, divider, -1, trimEnabled);
  }
  
  public static String[] splitString(String input, String divider, int limit) {
    return splitString(input, divider, limit, false);
  }
  
  public static String[] splitString(String input, String divider, int limit, boolean trimEnabled) {
    int inputStart = 0;
    int inputEnd;
    int inputLength = input.length();
    int dividerLength = divider.length();
    
    // A limit of zero or less means no cap. A limit of n consumes at most n-1 dividers, so "a,b,c"
    // with limit 2 gives ["a", "b,c"].
    if (limit <= 0) limit = Integer.MAX_VALUE;

    ArrayList<String> result = new ArrayList<String>(Math.min(limit, 10));
    int counter = 1;
    
    // indexOf returns -1 when no divider remains, which fails this check.
    while ((inputEnd = input.indexOf(divider, inputStart)) >= inputStart && counter < limit) {
      String subString = input.subSequence(inputStart, inputEnd).toString();
      if (trimEnabled) subString = subString.trim();
      
      result.add(subString);
      counter++;
      inputStart = inputEnd + dividerLength;      
    }
    
    // The remainder is added only if non-empty, so "a,b," gives ["a", "b"].
    if (inputStart < inputLength) {
      String subString = input.subSequence(inputStart, inputLength).toString();
      if (trimEnabled) subString = subString.trim();
      
      result.add(subString);
    }
    
    // convert the ArrayList to a string array
    return result.toArray(new String[0]);
  }
}
