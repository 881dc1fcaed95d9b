/*
 * Holds a fixed lookup from decimal locale-id strings to Java Locale objects, filled once by the
 * static initialiser when the class is first used; callers read the public map directly, and an id
 * with no entry gives null from get.
 */
package com.evravex.spconnect3;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Java locales by the numeric locale id (LCID, as a decimal string) that list fields carry.
 */
public class LocaleTable {
    /**
     * Keys are the decimal text of the id with no padding or prefix, so "1033" finds en-US while
     * "0409" or "01033" find nothing; each Locale is built from a language-region tag.
     */
    public static Map<String, Locale> localeByLcid = new HashMap<String, Locale>();

    static {
        // Each put pairs one id with Locale.forLanguageTag, so for "1031" the locale has language
        // "de" and country "DE"; the keys are all distinct, so no entry overwrites an earlier one.
        localeByLcid.put("1025", Locale.forLanguageTag("ar-SA"));
        localeByLcid.put("1026", Locale.forLanguageTag("bg-BG"));
        localeByLcid.put("1027", Locale.forLanguageTag("ca-ES"));
        localeByLcid.put("1028", Locale.forLanguageTag("zh-TW"));
        localeByLcid.put("1029", Locale.forLanguageTag("cs-CZ"));
        localeByLcid.put("1030", Locale.forLanguageTag("da-DK"));
        localeByLcid.put("1031", Locale.forLanguageTag("de-DE"));
        localeByLcid.put("1032", Locale.forLanguageTag("el-GR"));
        localeByLcid.put("1033", Locale.forLanguageTag("en-US"));
        // Ids between listed ones, such as "1034" between "1033" and "1035", have no entry and
        // look up as null.
        localeByLcid.put("1035", Locale.forLanguageTag("fi-FI"));
        localeByLcid.put("1036", Locale.forLanguageTag("fr-FR"));
        localeByLcid.put("1037", Locale.forLanguageTag("he-IL"));
        localeByLcid.put("1038", Locale.forLanguageTag("hu-HU"));
        localeByLcid.put("1039", Locale.forLanguageTag("is-IS"));
        localeByLcid.put("1040", Locale.forLanguageTag("it-IT"));
        localeByLcid.put("1041", Locale.forLanguageTag("ja-JP"));
        localeByLcid.put("1042", Locale.forLanguageTag("ko-KR"));
        localeByLcid.put("1043", Locale.forLanguageTag("nl-NL"));
        // Norwegian has two entries under separate ids: "1044" for nb-NO here and "2068" for nn-NO
        // further down.
        localeByLcid.put("1044", Locale.forLanguageTag("nb-NO"));
        localeByLcid.put("1045", Locale.forLanguageTag("pl-PL"));
        localeByLcid.put("1046", Locale.forLanguageTag("pt-BR"));
        localeByLcid.put("1048", Locale.forLanguageTag("ro-RO"));
        localeByLcid.put("1049", Locale.forLanguageTag("ru-RU"));
        localeByLcid.put("1050", Locale.forLanguageTag("hr-HR"));
        localeByLcid.put("1051", Locale.forLanguageTag("sk-SK"));
        localeByLcid.put("1052", Locale.forLanguageTag("sq-AL"));
        localeByLcid.put("1053", Locale.forLanguageTag("sv-SE"));
        localeByLcid.put("1054", Locale.forLanguageTag("th-TH"));
        localeByLcid.put("1055", Locale.forLanguageTag("tr-TR"));
        localeByLcid.put("1056", Locale.forLanguageTag("ur-PK"));
        localeByLcid.put("1057", Locale.forLanguageTag("id-ID"));
        localeByLcid.put("1058", Locale.forLanguageTag("uk-UA"));
        localeByLcid.put("1059", Locale.forLanguageTag("be-BY"));
        localeByLcid.put("1060", Locale.forLanguageTag("sl-SI"));
        localeByLcid.put("1061", Locale.forLanguageTag("et-EE"));
        localeByLcid.put("1062", Locale.forLanguageTag("lv-LV"));
        localeByLcid.put("1063", Locale.forLanguageTag("lt-LT"));
        localeByLcid.put("1065", Locale.forLanguageTag("fa-IR"));
        localeByLcid.put("1066", Locale.forLanguageTag("vi-VN"));
        localeByLcid.put("1067", Locale.forLanguageTag("hy-AM"));
        localeByLcid.put("1069", Locale.forLanguageTag("eu-ES"));
        localeByLcid.put("1071", Locale.forLanguageTag("mk-MK"));
        localeByLcid.put("1078", Locale.forLanguageTag("af-ZA"));
        localeByLcid.put("1079", Locale.forLanguageTag("ka-GE"));
        localeByLcid.put("1081", Locale.forLanguageTag("hi-IN"));
        localeByLcid.put("1086", Locale.forLanguageTag("ms-MY"));
        localeByLcid.put("1087", Locale.forLanguageTag("kk-KZ"));
        localeByLcid.put("1110", Locale.forLanguageTag("gl-ES"));
        // The Chinese tags differ only by region: "1028" zh-TW, "2052" zh-CN, "3076" zh-HK and
        // "4100" zh-SG.
        localeByLcid.put("2052", Locale.forLanguageTag("zh-CN"));
        localeByLcid.put("2055", Locale.forLanguageTag("de-CH"));
        localeByLcid.put("2057", Locale.forLanguageTag("en-GB"));
        // Spanish appears twice: "2058" gives es-MX and "3082" gives es-ES.
        localeByLcid.put("2058", Locale.forLanguageTag("es-MX"));
        localeByLcid.put("2060", Locale.forLanguageTag("fr-BE"));
        localeByLcid.put("2064", Locale.forLanguageTag("it-CH"));
        localeByLcid.put("2067", Locale.forLanguageTag("nl-BE"));
        localeByLcid.put("2068", Locale.forLanguageTag("nn-NO"));
        localeByLcid.put("2070", Locale.forLanguageTag("pt-PT"));
        localeByLcid.put("3076", Locale.forLanguageTag("zh-HK"));
        // German likewise splits by region: "1031" de-DE, "2055" de-CH and "3079" de-AT.
        localeByLcid.put("3079", Locale.forLanguageTag("de-AT"));
        localeByLcid.put("3081", Locale.forLanguageTag("en-AU"));
        localeByLcid.put("3082", Locale.forLanguageTag("es-ES"));
        localeByLcid.put("3084", Locale.forLanguageTag("fr-CA"));
        localeByLcid.put("4100", Locale.forLanguageTag("zh-SG"));
        localeByLcid.put("4105", Locale.forLanguageTag("en-CA"));
        localeByLcid.put("4108", Locale.forLanguageTag("fr-CH"));
        // The English variants end here with en-NZ, en-IE and en-ZA, after en-US, en-GB, en-AU and
        // en-CA listed earlier.
        localeByLcid.put("5129", Locale.forLanguageTag("en-NZ"));
        localeByLcid.put("6153", Locale.forLanguageTag("en-IE"));
        localeByLcid.put("7177", Locale.forLanguageTag("en-ZA"));
    }
}
