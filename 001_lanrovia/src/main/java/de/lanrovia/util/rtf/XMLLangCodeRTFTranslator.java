/*
 * Translates between numeric RTF language codes and XML language tags using two static Hashtables
 * that are filled once, when the class initializes. Each define call writes a pair into both
 * tables, so the two directions agree except where one tag is defined twice. Lookups in either
 * direction are a single hash get with a fixed fallback when nothing matches: "en" for codes and 9
 * for tags. No setup call is needed before a lookup. The public define method can add or overwrite
 * pairs later, and Hashtable's synchronized methods allow this while other threads read.
 */
package de.lanrovia.util.rtf;

import java.util.Hashtable;

/**
 * Translates RTF language codes to XML language codes and back.
 */
public class XMLLangCodeRTFTranslator {

    /**
     * Maps XML language codes to corresponding RTF numbers.
     */
    static Hashtable<String, Integer> xml2rtf = new Hashtable<String, Integer>();

    /**
     * Maps RTF language codes to corresponding XML language codes.
     */
    static Hashtable<Integer, String> rtf2xml = new Hashtable<Integer, String>();

    /*
     * "defines" the mappings
     */
    static {
        // Each define call adds one pair. Order only matters where a tag or a code repeats,
        // because a later put replaces the earlier value for that key.
        define(1025, "ar-SA");
        define(1026, "bg-BG");
        define(1027, "ca-ES");
        define(1028, "zh-TW");
        define(1029, "cs-CZ");
        define(1030, "da-DK");
        define(1031, "de-DE");
        define(1032, "el-GR");
        define(1033, "en-US");
        define(1034, "es-ES");
        define(1035, "fi-FI");
        define(1036, "fr-FR");
        define(1037, "he-IL");
        define(1038, "hu-HU");
        define(1039, "is-IS");
        define(1040, "it-IT");
        define(1041, "ja-JP");
        define(1042, "ko-KR");
        define(1043, "nl-NL");
        define(1044, "nb-NO");
        define(1045, "pl-PL");
        define(1046, "pt-BR");
        define(1047, "rm-CH");
        define(1048, "ro-RO");
        define(1049, "ru-RU");
        define(1050, "hr-HR");
        define(1051, "sk-SK");
        define(1052, "sq-AL");
        define(1053, "sv-SE");
        define(1054, "th-TH");
        define(1055, "tr-TR");
        define(1056, "ur-PK");
        define(1057, "id-ID");
        define(1058, "uk-UA");
        define(1059, "be-BY");
        define(1060, "sl-SI");
        define(1061, "et-EE");
        define(1062, "lv-LV");
        define(1063, "lt-LT");
        define(1064, "tg-CYRL-TJ");
        define(1065, "fa-IR");
        define(1066, "vi-VN");
        define(1067, "hy-AM");
        define(1068, "az-LATN-AZ");
        define(1069, "eu-ES");
        define(1070, "wen-DE");
        define(1071, "mk-MK");
        define(1072, "st-ZA");
        define(1073, "ts-ZA");
        define(1074, "tn-ZA");
        define(1075, "ven-ZA");
        define(1076, "xh-ZA");
        define(1077, "zu-ZA");
        define(1078, "af-ZA");
        define(1079, "ka-GE");
        define(1080, "fo-FO");
        define(1081, "hi-IN");
        define(1082, "mt-MT");
        define(1083, "se-NO");
        define(1084, "gd-GB");
        // Some tags, such as "yi", "mni", "tmz" and "la", have no region part. Only that exact
        // string matches in getRTFCode; "yi-XX" returns 9.
        define(1085, "yi");
        define(1086, "ms-MY");
        define(1087, "kk-KZ");
        define(1088, "ky-KG");
        define(1089, "sw-KE");
        define(1090, "tk-TM");
        define(1091, "uz-LATN-UZ");
        define(1092, "tt-RU");
        define(1093, "bn-IN");
        define(1094, "pa-IN");
        define(1095, "gu-IN");
        define(1096, "or-IN");
        define(1097, "ta-IN");
        define(1098, "te-IN");
        define(1099, "kn-IN");
        define(1100, "ml-IN");
        define(1101, "as-IN");
        define(1102, "mr-IN");
        define(1103, "sa-IN");
        define(1104, "mn-MN");
        define(1105, "bo-CN");
        define(1106, "cy-GB");
        define(1107, "km-KH");
        define(1108, "lo-LA");
        define(1109, "my-MM");
        define(1110, "gl-ES");
        define(1111, "kok-IN");
        define(1112, "mni");
        define(1113, "sd-IN");
        define(1114, "syr-SY");
        define(1115, "si-LK");
        define(1116, "chr-US");
        define(1117, "iu-CANS-CA");
        define(1118, "am-ET");
        define(1119, "tmz");
        define(1120, "ks-ARAB-IN");
        define(1121, "ne-NP");
        define(1122, "fy-NL");
        define(1123, "ps-AF");
        define(1124, "fil-PH");
        define(1125, "dv-MV");
        define(1126, "bin-NG");
        define(1127, "fuv-NG");
        define(1128, "ha-LATN-NG");
        define(1129, "ibb-NG");
        define(1130, "yo-NG");
        define(1131, "quz-BO");
        define(1132, "nso-ZA");
        // Codes 1133 to 1135 are skipped, so getXMLCode(1134) falls back to "en". Any code missing
        // from this list behaves the same way.
        define(1136, "ig-NG");
        define(1137, "kr-NG");
        define(1138, "gaz-ET");
        define(1139, "ti-ER");
        define(1140, "gn-PY");
        define(1141, "haw-US");
        define(1142, "la");
        define(1143, "so-SO");
        define(1144, "ii-CN");
        define(1145, "pap-AN");
        define(1152, "ug-ARAB-CN");
        define(1153, "mi-NZ");

        define(2049, "ar-IQ");
        define(2052, "zh-CN");
        define(2055, "de-CH");
        define(2057, "en-GB");
        define(2058, "es-MX");
        define(2060, "fr-BE");
        define(2064, "it-CH");
        define(2067, "nl-BE");
        define(2068, "nn-NO");
        define(2070, "pt-PT");
        define(2072, "ro-MO");
        define(2073, "ru-MO");
        define(2074, "sr-LATN-CS");
        define(2077, "sv-FI");
        define(2080, "ur-IN");
        define(2092, "az-CYRL-AZ");
        define(2108, "ga-IE");
        define(2110, "ms-BN");
        define(2115, "uz-CYRL-UZ");
        define(2117, "bn-BD");
        define(2118, "pa-PK");
        define(2128, "mn-MONG-CN");
        define(2129, "bo-BT");
        define(2137, "sd-PK");
        define(2143, "tzm-LATN-DZ");
        define(2144, "ks-DEVA-IN");
        define(2145, "ne-IN");
        define(2155, "quz-EC");
        define(2163, "ti-ET");

        define(3073, "ar-EG");
        define(3076, "zh-HK");
        define(3079, "de-AT");
        define(3081, "en-AU");
        // "es-ES" was already defined for 1034. This later call makes xml2rtf map "es-ES" to 3082,
        // while rtf2xml still maps both 1034 and 3082 to "es-ES". So getRTFCode(getXMLCode(1034))
        // returns 3082, not 1034.
        define(3082, "es-ES");
        define(3084, "fr-CA");
        define(3098, "sr-CYRL-CS");
        define(3179, "quz-PE");

        define(4097, "ar-LY");
        define(4100, "zh-SG");
        define(4103, "de-LU");
        define(4105, "en-CA");
        define(4106, "es-GT");
        define(4108, "fr-CH");
        define(4122, "hr-BA");

        define(5121, "ar-DZ");
        define(5124, "zh-MO");
        define(5127, "de-LI");
        define(5129, "en-NZ");
        define(5130, "es-CR");
        define(5132, "fr-LU");
        define(5146, "bs-LATN-BA");

        define(6145, "ar-MO");
        define(6153, "en-IE");
        define(6154, "es-PA");
        define(6156, "fr-MC");

        define(7169, "ar-TN");
        define(7177, "en-ZA");
        define(7178, "es-DO");
        // Region parts may be digits, as in "fr-029". They are stored and matched as plain strings
        // like any other tag.
        define(7180, "fr-029");

        define(8193, "ar-OM");
        define(8201, "en-JM");
        define(8202, "es-VE");
        define(8204, "fr-RE");

        define(9217, "ar-YE");
        define(9225, "en-029");
        define(9226, "es-CO");
        define(9228, "fr-CG");

        define(10241, "ar-SY");
        define(10249, "en-BZ");
        define(10250, "es-PE");
        define(10252, "fr-SN");

        define(11265, "ar-JO");
        define(11273, "en-TT");
        define(11274, "es-AR");
        define(11276, "fr-CM");

        define(12289, "ar-LB");
        define(12297, "en-ZW");
        define(12298, "es-EC");
        define(12300, "fr-CI");

        define(13313, "ar-KW");
        define(13321, "en-PH");
        define(13322, "es-CL");
        define(13324, "fr-ML");

        define(14337, "ar-AE");
        define(14345, "en-ID");
        define(14346, "es-UY");
        define(14348, "fr-MA");

        define(15361, "ar-BH");
        define(15369, "en-HK");
        define(15370, "es-PY");
        define(15372, "fr-HT");

        define(16385, "ar-QA");
        define(16393, "en-IN");
        define(16394, "es-BO");

        define(17417, "en-MY");
        define(17418, "es-SV");

        define(18441, "en-SG");
        define(18442, "es-HN");

        define(19466, "es-NI");

        define(20490, "es-PR");

        define(21514, "es-US");

        // These two codes lie far above the rest of the table. Lookups do not depend on the codes
        // being contiguous or sorted, since both tables are hash-based.
        define(58378, "es-419");
        define(58380, "fr-015");
    }

    /**
     * Add the given RTF code and its corresponding xml code to the two maps.
     *
     * @param rtfCode the RTF language code.
     * @param xmlCode the corresponding XML language code.
     */
    public static void define(int rtfCode, String xmlCode) {
        // Hashtable rejects null keys and values, so define with a null xmlCode throws
        // NullPointerException. If an earlier define called put for the same tag, this put
        // replaces its code.
        xml2rtf.put(xmlCode, new Integer(rtfCode));
        // Redefining an existing RTF code replaces its tag here. The old tag stays in xml2rtf,
        // still pointing to this code.
        rtf2xml.put(new Integer(rtfCode), xmlCode);
    }

    /**
     * Return the XML language code corresponding to the given rtf language
     * code. For unmatched rtf codes {@code "en"} is returned.
     *
     * @param rtfCode the lang code contained in a RTF document.
     * @return the corresponding XML lang code.
     * @see #getRTFCode(String)
     */
    public static String getXMLCode(int rtfCode) {
        // Hashtable finds keys through equals and hashCode, so a freshly boxed Integer still finds
        // the entry stored by define. An unknown code gives null.
        String xmlCode = rtf2xml.get(new Integer(rtfCode));
        if (xmlCode == null) {
            return "en";
        }
        return xmlCode;
    }

    /**
     * Return the corresponding RTF code for the given language code. The
     * lookup is case-sensitive. For unmatched codes {@code 9} is returned.
     *
     * @param xmlCode the xml code.
     * @return the corresponding rtf language code.
     * @see #getXMLCode(int)
     */
    public static int getRTFCode(String xmlCode) {
        // The match is exact and case-sensitive: "en-us" misses even though "en-US" is defined. A
        // null argument makes Hashtable.get throw NullPointerException instead of reaching the
        // fallback.
        Integer rtfCode = xml2rtf.get(xmlCode);
        if (rtfCode == null) {
            // 0x9 is decimal 9, which is not among the defined codes. So
            // getXMLCode(getRTFCode("xx")) returns "en".
            return 0x9;
        }
        // The code is unboxed from the stored Integer. For example, "de-AT" yields 3079 from the
        // value define put there.
        return rtfCode.intValue();
    }
}
