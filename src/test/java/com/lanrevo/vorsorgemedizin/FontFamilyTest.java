package com.lanrevo.vorsorgemedizin;

import android.content.res.Resources;
import android.support.v4.content.d.c;
import android.support.v4.provider.FontRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;

/** Issue 19: the font-family reader c reads the font resources under res/font. */
@RunWith(RobolectricTestRunner.class)
public class FontFamilyTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Before
    public void setUp() throws Exception {
        TestData.resetDatabase();
    }

    @Test
    public void providerFamilyGivesRequestStrategyTimeoutAndCerts() throws Exception {
        c.d family = (c.d) c.a(res.getXml(R.font.font_family_provider), res);
        FontRequest request = family.b();
        assertEquals("com.example.fonts", request.getProviderAuthority());
        assertEquals("com.example.fonts.provider", request.getProviderPackage());
        assertEquals("name=Vollkorn&weight=700", request.getQuery());
        assertEquals(0, family.a());
        assertEquals(3000, family.c());

        List<List<byte[]>> certs = request.getCertificates();
        assertEquals(2, certs.size());
        assertArrayEquals(new byte[]{1, 2, 3}, certs.get(0).get(0));
        assertArrayEquals(new byte[]{4, 5}, certs.get(0).get(1));
        assertArrayEquals(new byte[]{6}, certs.get(1).get(0));
        // One set given directly, and no certificates at all.
        assertArrayEquals(new byte[]{6}, c.a(res, R.array.font_family_provider_certs_prod).get(0).get(0));
        assertTrue(c.a(res, 0).isEmpty());
    }

    @Test
    public void familyOfTwoFontFilesGivesEachFilesValues() throws Exception {
        c.c_2[] fonts = ((c.b) c.a(res.getXml(R.font.font_family_files), res)).a();
        assertEquals(2, fonts.length);

        assertEquals("res/font/font_family_provider.xml", fonts[0].a());
        assertEquals(R.font.font_family_provider, fonts[0].b());
        assertEquals(700, fonts[0].e());
        assertTrue(fonts[0].f());
        assertEquals(1, fonts[0].c());
        assertEquals("'wdth' 150", fonts[0].d());

        // Given with android: attributes, and the defaults for what is left out.
        assertEquals("res/font/font_family_empty.xml", fonts[1].a());
        assertEquals(R.font.font_family_empty, fonts[1].b());
        assertEquals(300, fonts[1].e());
        assertFalse(fonts[1].f());
        assertEquals(0, fonts[1].c());
        assertNull(fonts[1].d());
    }

    @Test
    public void familyWithoutFontsGivesNull() throws Exception {
        assertNull(c.a(res.getXml(R.font.font_family_empty), res));
    }
}
