/*
 * Checks the plain rules behind the address screen: SetupCode.address decoding, Server.tidy
 * shaping an address, Server.looksRight accepting one, and SetupScreen.scanned filtering QR
 * intents. A refused input gives "" or false, which the Connect button and the QR path treat as no
 * answer. Robolectric runs these so that android.net.Uri and Intent behave as on a phone.
 */
package tech.bribelia.liwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the address screen and QR links rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String SHOP = "https://shop.example.com";   // LW-ONUG64BOMV4GC3LQNRSS4Y3PNU

    @Test
    public void setupCodeForgivesHowItIsTyped() {
        // The same code is accepted whatever the case, with surrounding spaces, with spaces and
        // hyphens inside, or without the hyphen after LW.
        assertEquals(SHOP, SetupCode.address("LW-ONUG64BOMV4GC3LQNRSS4Y3PNU"));
        assertEquals(SHOP, SetupCode.address("  lw-onug64bomv4gc3lqnrss4y3pnu "));
        assertEquals(SHOP, SetupCode.address("LW-ONUG 64BO-MV4G C3LQ-NRSS 4Y3P-NU"));
        assertEquals(SHOP, SetupCode.address("LWONUG64BOMV4GC3LQNRSS4Y3PNU"));
    }

    @Test
    public void setupCodeRefusesWhatIsNoGood() {
        // Each refused input gives "", which makes the Connect button fall back to the typed text
        // as an address.
        assertEquals("", SetupCode.address(null));
        assertEquals("", SetupCode.address("shop.example.com"));          // not a code
        assertEquals("", SetupCode.address("LW-"));
        assertEquals("", SetupCode.address("LW-ONUG64BOMV4GC3LQNRSS4Y3PN1"));   // 1 is not base32
        assertEquals("", SetupCode.address("LW-ONUG64A"));                // "shop" has no dot
        assertEquals("", SetupCode.address("LW-ONUG64BAMV4C4Y3PNU"));     // "shop ex.com": a space
    }

    @Test
    public void tidyAssumesHttpsAndEndsInM() {
        assertEquals("https://shop.example.com/m/", Server.tidy(" shop.example.com "));
        // Extra trailing slashes collapse to the single /m/ ending.
        assertEquals("https://shop.example.com/m/", Server.tidy("https://shop.example.com/m//"));
        // tidy keeps http as typed; looksRight refuses it later, which is why typing an http
        // address shows setup_wrong.
        assertEquals("http://shop.example.com/m/", Server.tidy("http://shop.example.com"));
        assertEquals("", Server.tidy("  "));
        assertEquals("", Server.tidy(null));
    }

    @Test
    public void looksRightWantsHttpsAndADottedHost() {
        assertTrue(Server.looksRight("https://shop.example.com/m/"));
        assertFalse(Server.looksRight("http://shop.example.com/m/"));
        assertFalse(Server.looksRight("https://shop/m/"));
        // A dot is not enough on its own; a host ending in one is refused.
        assertFalse(Server.looksRight("https://shop./m/"));
        assertFalse(Server.looksRight(null));
    }

    @Test
    public void onlyLiwanConnectLinksAreScanned() {
        assertEquals("https://shop.example.com/m/",
                SetupScreen.scanned(new Intent(Intent.ACTION_VIEW, Uri.parse("liwan://connect?url=shop.example.com"))));
        // A wrong scheme, a wrong host, an http target and a missing url parameter all give "".
        for (String other : new String[]{ "https://connect?url=shop.example.com",
                "liwan://open?url=shop.example.com", "liwan://connect?url=http://shop.example.com",
                "liwan://connect" })
            assertEquals(other, "", SetupScreen.scanned(new Intent(Intent.ACTION_VIEW, Uri.parse(other))));
        // An Intent with no data, and a null one, also give "".
        assertEquals("", SetupScreen.scanned(new Intent()));
        assertEquals("", SetupScreen.scanned(null));
    }
}
