/*
 * Checks and formats scanned serial numbers. A serial is recognized when it contains no colon and
 * its first two characters match one of the prefixes in the groups below, ignoring case.
 * formatSerial turns a 10-character serial without spaces into groups of 4, 3 and 3 characters. A
 * single lazily created instance is shared through getInstance.
 */
package com.veldetro.myq.features.scan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialNumberValidator {
    private static SerialNumberValidator instance;

    private final String[] prefixGroup00 = {
            "00", "01", "02", "80", "81", "A0", "A1"
    };

    private final String[] prefixGroup03 = {
            "03", "04", "05","20", "21", "22", "23", "24", "2C", "82", "83", "A2", "A3"
    };

    private final String[] prefixGroup0A = {
            "0A", "0B", "0C", "0D", "0E", "0F", "10", "11","27","28","2A","2B", "86", "A6", "C0"
    };

    private final String[] prefixGroup25 = {
            "25","26","29","84","85","A4","A5"
    };

    private final String[] prefixGroup06 = {
            "06", "07", "08","09"
    };

    private final String[] prefixGroup8x = {
            "87","88","89","8A","8B","8C","8D","8E","8F","A7","A8","A9","AA","AB","AC","AD","AE","AF"
    };

    private final String[] prefixGroup30 = {
            "30", "FF"
    };

    /**
     * Synchronized so that two threads calling at the same moment cannot each create their own
     * instance.
     */
    public static synchronized SerialNumberValidator getInstance() {
        if (instance == null) {
            instance = new SerialNumberValidator();
        }

        return instance;
    }

    private String[] getAllPrefixes() {
        // A fresh list is built on every call, starting with the first group and appending the
        // others in order; nothing in the class writes to the group arrays.
        List<String> combinedList = new ArrayList<>(Arrays.asList(prefixGroup00));

        combinedList.addAll(Arrays.asList(prefixGroup03));
        combinedList.addAll(Arrays.asList(prefixGroup0A));
        combinedList.addAll(Arrays.asList(prefixGroup25));
        combinedList.addAll(Arrays.asList(prefixGroup06));
        combinedList.addAll(Arrays.asList(prefixGroup8x));
        combinedList.addAll(Arrays.asList(prefixGroup30));


        String[] combined = Arrays.copyOf(combinedList.toArray(), combinedList.size(), String[].class);
        return combined;
    }

    private boolean hasKnownPrefix(String serialNumber) {
        // The serial must have at least two characters, or substring throws
        // StringIndexOutOfBoundsException. For "2c12345678", the pair "2c" matches "2C" because
        // the comparison ignores case.
        String firstTwoChars = serialNumber.substring(0,2);

        for (String prefix : getAllPrefixes()) {
            if (prefix.equalsIgnoreCase(firstTwoChars)) {
                return true;
            }
        }

        return false;
    }

    public boolean isUnrecognized(String serialNumber) {
        // A colon anywhere marks the value as unrecognized before the prefix check, so "00:1" is
        // rejected even though "00" is a known prefix.
        if (serialNumber.contains(":")) {
            return true;
        }
        return !hasKnownPrefix(serialNumber);
    }

    public String formatSerial(String serialNumber) {
        if (serialNumber == null) {
            return "0000 000 000";
        }
        // For example, "1234567890" becomes "1234 567 890", while "123 456 7890" or a 9-character
        // value falls through to the zero placeholder.
        if (!serialNumber.contains(" ") && serialNumber.length() == 10) {
            return serialNumber.substring(0, 4) + " " + serialNumber.substring(4, 7) + " " + serialNumber.substring(7, 10);
        }
        return "0000 000 000";
    }
}
