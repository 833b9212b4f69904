/*
 * Checks three pieces of app logic by feeding them inputs and asserting their outputs: serial
 * number validation and formatting, parsing of registration deep links, and time-of-day
 * formatting. Robolectric runs with a plain Application, so the app's own start-up never runs and
 * each test works on its object alone.
 */
package com.veldetro.myq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.veldetro.myq.alerts.RegistrationLink;
import com.veldetro.myq.features.scan.SerialNumberValidator;
import com.veldetro.myq.format.TimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Rules of the files that compile on their own: serial numbers, deep links, times of day. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BuildRulesTest {

    @Test
    public void serialNumbersAreCheckedByPrefixAndFormatted() {
        SerialNumberValidator validator = SerialNumberValidator.getInstance();
        assertFalse(validator.isUnrecognized("0a12345678"));
        assertFalse(validator.isUnrecognized("FF00000000"));
        assertTrue(validator.isUnrecognized("ZZ12345678"));
        // A recognized prefix is not enough: the colon makes this serial unrecognized.
        assertTrue(validator.isUnrecognized("0A1234:678"));
        assertEquals("0123 456 789", validator.formatSerial("0123456789"));
        // A serial containing a space, and null, both format to the all-zero placeholder rather
        // than failing.
        assertEquals("0000 000 000", validator.formatSerial("0123 45678"));
        assertEquals("0000 000 000", validator.formatSerial(null));
    }

    @Test
    public void registrationLinkReadsItsQueryAndClears() {
        RegistrationLink link = new RegistrationLink();
        link.parseUri(Uri.parse("assurelink://open?email=a%40b.com&myqregcode=R1&invitationId=I9"));
        assertEquals("a@b.com", link.getEmail());
        assertTrue(link.hasEmailAndRegCode());
        assertTrue(link.hasEmailAndInvitation());
        assertFalse(link.hasEmailAndConfirmation());
        assertNull(link.getConfirmationCode());
        // A second parse replaces the first: a mailto link supplies the email from its address.
        link.parseUri(Uri.parse("mailto:a@b.com"));
        assertEquals("a@b.com", link.getEmail());
        link.clear();
        assertFalse(link.hasEmailAndRegCode());
    }

    @Test
    public void secondsOfDayShowAsHoursAndMinutes() {
        // 45000 seconds is 12.5 hours, so 12:30 PM; the extra 59 seconds are dropped, not rounded
        // up.
        assertEquals("12:30 PM", time(45000 + 59));
        assertEquals("12:00 AM", time(0));
    }

    private static String time(int secondsOfDay) {
        // the time format puts a narrow no-break space before AM/PM
        return TimeFormatter.formatMinutesOfDay(RuntimeEnvironment.getApplication(), secondsOfDay)
                .replace('\u202f', ' ');
    }
}
