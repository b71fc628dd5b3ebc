package android.support.v4.content.d;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class c {
    // reads a font family from its xml resource
    public static a_2 a(XmlPullParser xmlPullParser, Resources resources) throws IOException, XmlPullParserException {
        // Advance to the first START_TAG (2); reaching END_DOCUMENT (1) first means the resource
        // has no root element.
        int next;
        do {
            next = xmlPullParser.next();
        } while (next != 2 && next != 1);
        if (next != 2) {
            throw new XmlPullParserException("No start tag found");
        } else {
            // The parser is left on the root start tag, which is what the family reader requires.
            return c.b(xmlPullParser, resources);
        }
    }

    // reads the base64 encoded provider certificates from an array resource
    public static List<List<byte[]>> a(Resources resources, int id) {
        // Id 0 is the default when no certificates attribute was set, so an absent attribute gives
        // an empty list rather than a lookup failure.
        if (id == 0) {
            return Collections.emptyList();
        } else {
            TypedArray typedArray = resources.obtainTypedArray(id);

            List<List<byte[]>> result;
            try {
                if (typedArray.length() == 0) {
                    return Collections.emptyList();
                }

                result = new ArrayList<>();
                // an array of references to string arrays
                if (a(typedArray, 0) == 1) {
                    for (int i = 0; i < typedArray.length(); ++i) {
                        int resourceId = typedArray.getResourceId(i, 0);
                        // Items that are not references resolve to 0 and are left out.
                        if (resourceId != 0) {
                            result.add(a(resources.getStringArray(resourceId)));
                        }
                    }
                } else {
                    result.add(a(resources.getStringArray(id)));
                }
            } finally {
                // Runs on the early empty-array return as well, so the TypedArray is always
                // recycled.
                typedArray.recycle();
            }

            return result;
        }
    }

    // skips the current element including all of its children
    private static void a(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Called with the parser on a START_TAG, so depth starts at 1. It returns once the
        // matching END_TAG (3) has been consumed, having passed over nested elements.
        int depth = 1;
        while (depth > 0) {
            int next = parser.next();
            if (next != 2) {
                if (next == 3) {
                    --depth;
                }
            } else {
                ++depth;
            }
        }
    }

    private static int a(TypedArray typedArray, int idx) {
        // TypedArray.getType exists only from API 21; older releases read the type through a
        // TypedValue.
        if (Build.VERSION.SDK_INT >= 21) {
            return typedArray.getType(idx);
        } else {
            TypedValue typedValue = new TypedValue();
            typedArray.getValue(idx, typedValue);
            return typedValue.type;
        }
    }

    private static List<byte[]> a(String[] strings) {
        List<byte[]> arrayList = new ArrayList<>();

        for (String s : strings) {
            // Flag 0 is Base64.DEFAULT; a string that is not valid Base64 makes decode throw
            // IllegalArgumentException.
            byte[] bytes = Base64.decode(s, 0);
            arrayList.add(bytes);
        }

        return arrayList;
    }

    private static a_2 b(XmlPullParser xmlPullParser, Resources resources) throws IOException, XmlPullParserException {
        // Throws unless the current event is a START_TAG named font-family.
        xmlPullParser.require(2, (String) null, "font-family");
        if (xmlPullParser.getName().equals("font-family")) {
            return c(xmlPullParser, resources);
        } else {
            a(xmlPullParser);
            return null;
        }
    }

    private static a_2 c(XmlPullParser parser, Resources resources) throws IOException, XmlPullParserException {
        // The attribute set reflects the parser's current tag, so every attribute is read before
        // the parser is advanced.
        final TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser), android.support.compat.R.styleable.FontFamily);
        final String authority = array.getString(android.support.compat.R.styleable.FontFamily_fontProviderAuthority);
        final String providerPackage = array.getString(android.support.compat.R.styleable.FontFamily_fontProviderPackage);
        final String query = array.getString(android.support.compat.R.styleable.FontFamily_fontProviderQuery);
        final int fontProviderCerts = array.getResourceId(android.support.compat.R.styleable.FontFamily_fontProviderCerts, 0);
        // Defaults when absent: fetch strategy 1 and fetch timeout 500.
        final int fetchStrategy = array.getInteger(android.support.compat.R.styleable.FontFamily_fontProviderFetchStrategy, 1);
        final int fetchTimeout = array.getInteger(android.support.compat.R.styleable.FontFamily_fontProviderFetchTimeout, 500);
        array.recycle();

        // All three of authority, package and query must be present to build a provider request;
        // if any is missing, the element is read as a list of font files.
        if (authority != null && providerPackage != null && query != null) {
            // the family is loaded from a font provider
            while (parser.next() != XmlPullParser.END_TAG) {
                a(parser);
            }
            final List<List<byte[]>> certs = a(resources, fontProviderCerts);
            return new d(new android.support.v4.provider.FontRequest(authority, providerPackage, query, certs),
                    fetchStrategy, fetchTimeout);
        } else {
            // the family lists its font files
            List<c_2> fonts = new ArrayList<>();
            // Text and other non-start events between children are passed over. Children other
            // than font are skipped with their whole subtree.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("font")) {
                    fonts.add(d(parser, resources));
                } else {
                    a(parser);
                }
            }
            // A family with no font children yields null, not an empty family.
            if (fonts.isEmpty()) {
                return null;
            }
            return new b(fonts.toArray(new c_2[fonts.size()]));
        }
    }

    private static c_2 d(XmlPullParser parser, Resources resources)
            throws IOException, XmlPullParserException {
        TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser),
                android.support.compat.R.styleable.FontFamilyFont);
        // The attribute without the android: prefix wins when both are set. Weight defaults to
        // 400, and a style value of 1 means italic.
        int weightAttr = array.hasValue(android.support.compat.R.styleable.FontFamilyFont_fontWeight)
                ? android.support.compat.R.styleable.FontFamilyFont_fontWeight
                : android.support.compat.R.styleable.FontFamilyFont_android_fontWeight;
        final int weight = array.getInt(weightAttr, 400);

        final int styleAttr = array.hasValue(android.support.compat.R.styleable.FontFamilyFont_fontStyle)
                ? android.support.compat.R.styleable.FontFamilyFont_fontStyle
                : android.support.compat.R.styleable.FontFamilyFont_android_fontStyle;

        final boolean isItalic = 1 == array.getInt(styleAttr, 0);
        final int ttcAttr = array.hasValue(android.support.compat.R.styleable.FontFamilyFont_ttcIndex)
                ? android.support.compat.R.styleable.FontFamilyFont_ttcIndex
                : android.support.compat.R.styleable.FontFamilyFont_android_ttcIndex;
        final int variationSettingsAttr = array.hasValue(
                android.support.compat.R.styleable.FontFamilyFont_fontVariationSettings)
                ? android.support.compat.R.styleable.FontFamilyFont_fontVariationSettings
                : android.support.compat.R.styleable.FontFamilyFont_android_fontVariationSettings;

        final String variationSettings = array.getString(variationSettingsAttr);
        final int ttcIndex = array.getInt(ttcAttr, 0);

        final int resourceAttr = array.hasValue(android.support.compat.R.styleable.FontFamilyFont_font)
                ? android.support.compat.R.styleable.FontFamilyFont_font
                : android.support.compat.R.styleable.FontFamilyFont_android_font;

        // Both readings of the same attribute are kept: the id is 0 when the value is not a
        // reference.
        final int resourceId = array.getResourceId(resourceAttr, 0);
        final String fileName = array.getString(resourceAttr);
        array.recycle();

        // Anything nested inside a font element is skipped.
        while (parser.next() != XmlPullParser.END_TAG) {
            a(parser);
        }

        return new c_2(fileName, weight, isItalic, variationSettings, ttcIndex,
                resourceId);
    }

    // font family fetched from a font provider
    public static final class d implements a_2 {
        // request
        private final android.support.v4.provider.FontRequest a;
        // timeout
        private final int b;
        // fetch strategy
        private final int c;

        /**
         * The parameter order is request, strategy, timeout, while the fields are a, c, b.
         */
        public d(android.support.v4.provider.FontRequest request, int strategy, int timeout) {
            this.a = request;
            this.c = strategy;
            this.b = timeout;
        }

        /**
         * a() gives the fetch strategy and c() the timeout, matching the constructor arguments
         * rather than the field letters.
         */
        public int a() { return this.c; }
        public android.support.v4.provider.FontRequest b() { return this.a; }
        public int c() { return this.b; }
    }

    // font family made of the listed font files
    public static final class b implements a_2 {
        private final c_2[] a;

        public b(c_2[] files) { this.a = files; }
        public c_2[] a() { return this.a; }
    }

    // a single font file entry of a font family
    public static final class c_2 {
        // file name
        private final String a;
        // weight
        private int b;
        // italic
        private boolean c;
        // variation settings
        private String d;
        // ttc index
        private int e;
        // resource id
        private int f;

        public c_2(String fileName, int weight, boolean italic, String variationSettings,
                   int ttcIndex, int resourceId) {
            this.a = fileName;
            this.b = weight;
            this.c = italic;
            this.d = variationSettings;
            this.e = ttcIndex;
            this.f = resourceId;
        }

        /**
         * Getter letters do not follow the field letters: b() is the resource id, c() the ttc
         * index, d() the variation settings, e() the weight and f() the italic flag.
         */
        public String a() { return this.a; }
        public int b() { return this.f; }
        public int c() { return this.e; }
        public String d() { return this.d; }
        public int e() { return this.b; }
        public boolean f() { return this.c; }
    }

    // result of parsing a font family resource
    public interface a_2 {}
}
