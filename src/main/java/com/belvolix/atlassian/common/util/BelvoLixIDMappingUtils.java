package com.belvolix.atlassian.common.util;

import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers for parsing and formatting ID lists, mapping keys and log output.
 */
public class BelvoLixIDMappingUtils {

    private static Pattern commaPattern = Pattern.compile(",");
    private static char glueChar = ',';

    /**
     * Joins with "," and no spaces. Example: {"a","b"} gives "a,b"; null gives "".
     */
    public static String getBelvoLixIdString(String[] belvoLixIdArray) {
        StringBuilder sb = new StringBuilder();

        if (belvoLixIdArray != null) {
            for (int i = 0; i < belvoLixIdArray.length; i++) {
                sb.append(belvoLixIdArray[i]);
                if (i < belvoLixIdArray.length - 1) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    public static String[] getArrayOfBelvoLixIds(String belvoLixIdsStr) {
        return getArrayOfBelvoLixIds(belvoLixIdsStr, true);
    }

    /**
     * null, "" and "BELVOLIX_NULL" in any case give an empty array. Example: " ,Alice, bob
     * ,alice," gives ["alice","bob"] with filtering, or ["alice","bob","alice"] without. Without
     * filtering, empty items stay: "a,,b" gives ["a","","b"].
     */
    public static String[] getArrayOfBelvoLixIds(String belvoLixIdsStr, boolean filterDuplicates) {

        // return new empty array
        if (belvoLixIdsStr == null || belvoLixIdsStr.length() < 1 || belvoLixIdsStr.equalsIgnoreCase("BELVOLIX_NULL")) {
            return new String[0];
        }

        // The outer trim lets the comma strip reach commas behind spaces; the last trim removes
        // spaces freed by it.
        belvoLixIdsStr = trim(belvoLixIdsStr.trim(), glueChar).trim();

        String[] belvoLixIds = commaPattern.split(belvoLixIdsStr);

        for (int i = 0; i < belvoLixIds.length; i++) {
            belvoLixIds[i] = belvoLixIds[i].trim().toLowerCase();
        }

        if (filterDuplicates) {
            // LinkedHashSet keeps the order of first occurrence while dropping repeats and empty
            // items.
            LinkedHashSet<String> filteredBelvoLixIds = new LinkedHashSet<>();

            for (int i = 0; i < belvoLixIds.length; i++) {
                if (belvoLixIds[i] != null && belvoLixIds[i].length() > 0)
                    filteredBelvoLixIds.add(belvoLixIds[i]);
            }

            belvoLixIds = filteredBelvoLixIds.toArray(new String[filteredBelvoLixIds.size()]);
        }

        return belvoLixIds;
    }

    /**
     * Keys look like "some___user:10000", with "___" standing for a space, giving "some user". A
     * key without ":" throws StringIndexOutOfBoundsException.
     */
    public static String getUserKeyFromMappingKey(String mappingKey) {
        int dividerIndex = mappingKey.indexOf(":");
        return mappingKey.substring(0, dividerIndex).replace("___", " ");
    }

    /**
     * The split is at the first ":". Without one, the whole key is parsed and a
     * NumberFormatException follows unless it is numeric.
     */
    public static long getDirIDFromMappingKey(String mappingKey) {
        int dividerIndex = mappingKey.indexOf(":");
        return Long.parseLong(mappingKey.substring(dividerIndex + 1));
    }

    /**
     * Group keys use ";" and are lowercased, the reverse of fixGroupListForDirIDAndEscape.
     * Example: "Dev___Team;10000" gives "dev team".
     */
    public static String getGroupNameFromGroupMappingKey(String mappingKey) {
        int dividerIndex = mappingKey.indexOf(";");
        return mappingKey.substring(0, dividerIndex).toLowerCase().replace("___", " ");
    }

    public static long getDirIDFromGroupMappingKey(String mappingKey) {
        int dividerIndex = mappingKey.indexOf(";");
        return Long.parseLong(mappingKey.substring(dividerIndex + 1));
    }

    public static String trim(String stringToBeTrimmed) {
        return trim(stringToBeTrimmed, ' ', true);
    }

    public static String trim(String stringToBeTrimmed, char characterToBeTrimmed) {
        return trim(stringToBeTrimmed, characterToBeTrimmed, true);
    }

    /**
     * Only the one given character is stripped, repeatedly, from both ends. For ' ' with
     * allWhiteSpace, String.trim removes every char up to U+0020 instead. Null and "" come back
     * unchanged, as does the same instance when nothing is removed. Example: trim(",,a,b,", ',')
     * gives "a,b".
     */
    public static String trim(String stringToBeTrimmed, char characterToBeTrimmed, boolean allWhiteSpace) {

        if (stringToBeTrimmed == null || stringToBeTrimmed.length() < 1) {
            return stringToBeTrimmed;
        }

        if (characterToBeTrimmed == ' ' && allWhiteSpace) {
            return stringToBeTrimmed.trim();
        }

        int length = stringToBeTrimmed.length();

        int beginning = 0, ending = length;

        for (; beginning < ending; beginning++) {
            if (stringToBeTrimmed.charAt(beginning) != characterToBeTrimmed) {
                break;
            }
        }

        // The loop stops at beginning, so a string made only of that character gives "".
        for (; beginning < ending; ending--) {
            if (stringToBeTrimmed.charAt(ending - 1) != characterToBeTrimmed) {
                break;
            }
        }

        return (beginning > 0 || ending < length) ? stringToBeTrimmed.substring(beginning, ending) : stringToBeTrimmed;
    }

    /**
     * Returns a string representation of the contents of the specified array.
     * The string representation consists of the array's elements appended
     * one after another, enclosed in square brackets ("[]").<p>
     *
     * @param objects the array whose string representation to return
     * @return a string representation of <tt>objects</tt>
     */
    public static String arrayToString(Object[] objects) {
        if (objects == null)
            return "null";
        int length = objects.length;
        if (length == 0)
            return "[]";
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < length; i++) {
            sb.append(String.valueOf(objects[i]));
        }
        sb.append(']');
        return sb.toString();

    }

    /**
     * Returns a string representation of the contents of the specified map.
     * The string representation consists of a list of the map's keys and
     * associated values, enclosed in curly brackets ("{}") with key mapped to
     * value using the characters <tt>"="</tt> (equal to) and entries separated
     * by <tt>", "</tt> (comma followed by space)<p>
     * <p>
     * Additionally all keys containing the keyword <tt>pass</tt> or the exact key
     * <tt>pw</tt> are returned with <tt>***</tt> to display it hidden.
     *
     * @param map the object whose keys and values are used
     * @return a string representation of <tt>map</tt>
     */
    public static String toString(Map map) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String.valueOf(entry.getKey()));
            if (key.contains("pass") || key.equals("pw")) {
                sb.append(key)
                        .append("=")
                        .append("***");
            } else if (entry.getValue() instanceof String[]) {
                // Request parameter maps hold String[] values. Arrays.toString prints {"a","b"} as
                // "[a, b]".
                sb.append(key)
                        .append("=")
                        .append(Arrays.toString((String[]) entry.getValue()));
            } else {
                sb.append(key)
                        .append("=")
                        .append(String.valueOf(entry.getValue()));
            }

            if (it.hasNext()) {
                sb.append(", ");
            }
        }

        sb.append("}");
        return sb.toString();
    }

    /**
     * Returns a string representation of the headers of the specified request.
     * The string representation consists of a list of the header names and
     * associated values, enclosed in curly brackets ("{}") with name mapped
     * to value using the characters <tt>"="</tt> (equal to) and entries
     * separated by <tt>", "</tt> (comma followed by space)<p>
     *
     * @param httpServletReq the object whose keys and values are used
     * @return a string representation of <tt>HttpServletRequest</tt>
     */
    public static String headerToString(HttpServletRequest httpServletReq) {
        if (httpServletReq == null)
            return "header is null";

        // setup elemetes for loop
        Enumeration headerNames = httpServletReq.getHeaderNames();
        String headerFieldName;
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        while (headerNames.hasMoreElements()) {
            headerFieldName = (String) headerNames.nextElement();
            // read and append elements to string builder, hiding credentials
            if (headerFieldName.equalsIgnoreCase("authorization")) {
                sb.append(headerFieldName)
                        .append("=")
                        .append("***");
            } else {
                sb.append(headerFieldName)
                        .append("=")
                        .append(httpServletReq.getHeader(headerFieldName));
            }
            // append the seperator after each element
            if (headerNames.hasMoreElements()) {
                sb.append(", ");
            }
        }

        sb.append("}");
        return sb.toString();
    }

    /**
     * Create a map to store all String to String tupel of the query
     *
     * @param query       String query to be converted in a map
     * @param decodeValue boolean if we try to decode the URLEncoded values or not
     * @return String String Map containing all queries
     */
    public static HashMap<String, Object> createQueryMap(String query, boolean decodeValue) {
        // Create empty HashMap to save query and return
        HashMap<String, Object> queryMap = new HashMap<>();
        // split query using '&'
        String[] pairs = query.split("&");

        // for each query we split it using the '='; a part without '=' is no tupel and is skipped
        for (String pair : pairs) {
            // A part without "=" is skipped and the key is always decoded. A later duplicate key
            // overwrites an earlier one. Example: "a=1&b=x%20y&c" gives {a=1, b=x y}. Malformed %
            // escapes throw IllegalArgumentException, which is not caught here.
            int idx = pair.indexOf("=");
            if (idx < 0) {
                continue;
            }
            try {
                // store the value mapped to the key in the map
                String key = URLDecoder.decode(pair.substring(0, idx), "utf-8");

                String value;
                if (decodeValue)
                    value = URLDecoder.decode(pair.substring(idx + 1), "utf-8");
                else
                    value = pair.substring(idx + 1);

                queryMap.put(key, value);
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        // return the map object
        return queryMap;
    }

    public static List<String> fixGroupListForDirIDAndEscape(List<String> groups, long dirid) {
        List<String> groupNamesFixed = new ArrayList<>();
        for (String groupName : groups) {
            // Example: "Dev Team" with dirid 10000 gives "dev___team;10000".
            groupNamesFixed.add(groupName.toLowerCase().replace(" ", "___") + ";" + dirid);
        }

        return groupNamesFixed;
    }


    public static String arrayToString(byte[] encryptedBytesArray) {
        String result = "";
        // Each byte is written as a signed decimal followed by ";". Example: {1,-2} gives "1;-2;".
        for (byte b : encryptedBytesArray) {
            result += b + ";";
        }
        return result;
    }

    public static byte[] stringToByteArray(String pinAccountPassword) {
        // String.split drops the trailing empty part, so "1;-2;" gives {1,-2}. Values outside
        // -128..127 throw NumberFormatException.
        String[] given = pinAccountPassword.split(";");
        byte[] result = new byte[given.length];
        for (int i = 0; i < given.length; i++) {
            result[i] = Byte.parseByte(given[i]);
        }
        return result;
    }

    /**
     * Only globally enabled methods are counted, and allowed ones only among those. Example:
     * two-step and TOTP enabled, only TOTP allowed, gives "(1 <of> 2 <methods>)".
     */
    public static String getShortFormOf2FAMethods(BelvoLixID2FASettings setting) {
        int enabledMethods = 0;
        int allowedMethods = 0;

        if (BelvoLixIDCommonStaticAccessor.getTwoStepAuthEnabled()) {
            enabledMethods++;
            if (setting.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) allowedMethods++;
        }
        if (BelvoLixIDCommonStaticAccessor.getFidoAuthEnabled()) {
            enabledMethods++;
            if (setting.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) allowedMethods++;
        }
        if (BelvoLixIDCommonStaticAccessor.getTotpAuthEnabled()) {
            enabledMethods++;
            if (setting.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) allowedMethods++;
        }
        if (BelvoLixIDCommonStaticAccessor.getMailotpAuthEnabled()) {
            enabledMethods++;
            if (setting.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) allowedMethods++;
        }
        if (BelvoLixIDCommonStaticAccessor.getPasswordlessAuthEnabled()) {
            enabledMethods++;
            if (setting.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed)) allowedMethods++;
        }

        return "(" + allowedMethods + " " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.twofa.of") + " " + enabledMethods + " " + BelvoLixIDCommonStaticAccessor.getI18nResolver().getText("secsignid.twofa.methods") + ")";
    }


}
