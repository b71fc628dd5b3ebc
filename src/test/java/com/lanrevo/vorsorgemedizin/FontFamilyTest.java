/*
 * Robolectric tests that pass the XML files under res/font through FontResourcesParserCompat.parse
 * and check what comes back. A provider family gives a ProviderResourceEntry whose FontRequest
 * holds the authority, package, query and certificate sets, next to the fetch strategy and
 * timeout. A family of font files gives a FontFamilyFilesResourceEntry with one entry per file. A
 * family with no children gives null. readCerts is also called on its own, once with a certificate
 * array and once with id 0.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.res.Resources;
import android.support.v4.content.res.FontResourcesParserCompat;
import android.support.v4.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import android.support.v4.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import android.support.v4.content.res.FontResourcesParserCompat.ProviderResourceEntry;
import android.support.v4.provider.FontRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;

/** The support library's font-family reader reads the font resources under res/font. */
@RunWith(RobolectricTestRunner.class)
public class FontFamilyTest {

    /**
     * The resources come from Robolectric's application, so R.font and R.array ids resolve against
     * the app's compiled resources.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Before
    public void setUp() throws Exception {
        // The database is reset as in the other test classes, though nothing here reads it.
        TestData.resetDatabase();
    }

    @Test
    public void providerFamilyGivesRequestStrategyTimeoutAndCerts() throws Exception {
        // parse is declared to return the base family entry type, and the cast sets out which kind
        // this XML must produce; any other kind fails the test with a ClassCastException.
        ProviderResourceEntry family = (ProviderResourceEntry) FontResourcesParserCompat.parse(res.getXml(R.font.font_family_provider), res);
        FontRequest request = family.getRequest();
        assertEquals("com.example.fonts", request.getProviderAuthority());
        assertEquals("com.example.fonts.provider", request.getProviderPackage());
        assertEquals("name=Vollkorn&weight=700", request.getQuery());
        assertEquals(0, family.getFetchStrategy());
        assertEquals(3000, family.getTimeout());

        // The certificates arrive as one list per set: two sets here, the first with two byte
        // arrays and the second with one.
        List<List<byte[]>> certs = request.getCertificates();
        assertEquals(2, certs.size());
        assertArrayEquals(new byte[]{1, 2, 3}, certs.get(0).get(0));
        assertArrayEquals(new byte[]{4, 5}, certs.get(0).get(1));
        assertArrayEquals(new byte[]{6}, certs.get(1).get(0));
        // One set given directly, and no certificates at all.
        assertArrayEquals(new byte[]{6}, FontResourcesParserCompat.readCerts(res, R.array.font_family_provider_certs_prod).get(0).get(0));
        // Resource id 0 stands for no certificate array and gives an empty list, not null.
        assertTrue(FontResourcesParserCompat.readCerts(res, 0).isEmpty());
    }

    @Test
    public void familyOfTwoFontFilesGivesEachFilesValues() throws Exception {
        // Each font file in this family points at another XML resource, so the expected file names
        // are res/font paths and the ids are R.font values.
        FontFileResourceEntry[] fonts = ((FontFamilyFilesResourceEntry) FontResourcesParserCompat.parse(res.getXml(R.font.font_family_files), res)).getEntries();
        assertEquals(2, fonts.length);

        assertEquals("res/font/font_family_provider.xml", fonts[0].getFileName());
        assertEquals(R.font.font_family_provider, fonts[0].getResourceId());
        assertEquals(700, fonts[0].getWeight());
        assertTrue(fonts[0].isItalic());
        assertEquals(1, fonts[0].getTtcIndex());
        // Variation settings come back as the raw string written in the XML.
        assertEquals("'wdth' 150", fonts[0].getVariationSettings());

        // Given with android: attributes, and the defaults for what is left out.
        assertEquals("res/font/font_family_empty.xml", fonts[1].getFileName());
        assertEquals(R.font.font_family_empty, fonts[1].getResourceId());
        assertEquals(300, fonts[1].getWeight());
        assertFalse(fonts[1].isItalic());
        assertEquals(0, fonts[1].getTtcIndex());
        assertNull(fonts[1].getVariationSettings());
    }

    @Test
    public void familyWithoutFontsGivesNull() throws Exception {
        // A family element with no font children yields null rather than an entry with no fonts.
        assertNull(FontResourcesParserCompat.parse(res.getXml(R.font.font_family_empty), res));
    }
}
