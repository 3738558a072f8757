package com.seldetra.fusion.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Decides which result columns the driver treats as sensitive, and therefore never returns the value of.
 *
 * <p>The rule matches the column name, never the value.</p>
 *
 * <h3>Masking</h3>
 *
 * <p>A masked value is returned as {@value #MASK}. A value whose column is not sensitive is returned unchanged.</p>
 *
 * <h3>Matching</h3>
 *
 * <p>A <em>phrase</em> catches a column whose name reads as the thing it is - {@code PersonDateOfBirth}, {@code NationalIdentifier} - anywhere in the name,
 * with case and non-alphanumeric characters ignored. A short <em>acronym</em> is only ever matched as a word of its own, so {@code sin} does not match
 * {@code BusinessUnit}.</p>
 *
 * <p>Further phrases can be named with {@value #PROP_EXTRA}, and masking switched off with {@value #PROP_DISABLED}.</p>
 */
public final class SensitiveColumns {
    /** What a masked value is returned as. Fixed length, so it does not disclose how big the original was. */
    public static final String MASK = "########";

    /** Turns masking off entirely. */
    public static final String PROP_DISABLED = "fdbc.mask.disabled";

    /** Extra column names to mask, comma separated, added to the built-in phrases. */
    public static final String PROP_EXTRA = "fdbc.mask.columns";

    /**
     * Phrases, matched against the column name with every non-alphanumeric removed and case ignored - so {@code Person_Date_Of_Birth} matches the phrase
     * {@code dateofbirth}.
     */
    private static final List<String> PHRASES = Arrays.asList(
            "dateofbirth", "birthdate", "birthday",
            "nationalidentifier", "nationalid",
            "nationalinsurance", "socialsecurity", "socialinsurance",
            "taxpayerid", "taxregistrationnumber",
            "passportnumber",
            "driverlicensenumber", "driverslicensenumber");

    /**
     * Names that are only sensitive when they are the whole name or a word in it - matched as a word, never as a substring.
     */
    private static final List<String> WORDS = Arrays.asList("ssn", "dob", "nino", "sin");

    private SensitiveColumns() {
    }

    /** @return whether sensitive values are masked at all. Defaults to true. */
    public static boolean isEnabled() {
        // Boolean.getBoolean is true only for "true", with case ignored, so an unset or other
        // value keeps masking on.
        return !Boolean.getBoolean(PROP_DISABLED);
    }

    /** @return whether this column name is one the driver treats as sensitive. */
    public static boolean isSensitive(String column) {
        // A null name, or masking switched off, never masks.
        if(column == null || !isEnabled())
            return false;

        /* Phrases match anywhere in the name, separators and case ignored. */
        String phrase = phraseOf(column);
        // This is a substring test, so "EmployeeDateOfBirthFlag" matches "dateofbirth" too.
        for (String sensitive : phrases()) {
            if(phrase.contains(sensitive))
                return true;
        }

        // "EmployeeSSN" splits into employee and ssn and matches. "Classname" is a single word and
        // does not.
        Set<String> words = wordsOf(column);
        for (String sensitive : WORDS) {
            if(words.contains(sensitive))
                return true;
        }
        return false;
    }

    /** What the given column's value is returned as - {@link #MASK} when it is sensitive, unchanged otherwise. */
    public static Object apply(String column, Object value) {
        return isSensitive(column) ? MASK : value;
    }

    private static List<String> phrases() {
        // The list is rebuilt on every call, so a change to the property applies to the next
        // lookup.
        List<String> all = new ArrayList<>(PHRASES);

        String extra = System.getProperty(PROP_EXTRA);
        if(extra != null && !extra.isBlank()) {
            for (String s : extra.split(",")) {
                // Extra names are normalised like column names, so "Bank Account" and
                // "bank_account" both add "bankaccount". An entry with no letters or digits is
                // dropped.
                String phrase = phraseOf(s);
                if(!phrase.isEmpty())
                    all.add(phrase);
            }
        }
        return all;
    }

    private static String phraseOf(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0 ; i < s.length() ; i++) {
            char c = s.charAt(i);
            if(Character.isLetterOrDigit(c))
                sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /**
     * The words of a name, lower-cased: split at non-alphanumeric characters and where an uppercase letter follows one that is not uppercase.
     *
     * <p>So {@code PersonDateOfBirth} gives {@code person}, {@code date}, {@code of}, {@code birth}, while a run of capitals such as {@code SSN} stays one
     * word.</p>
     */
    private static Set<String> wordsOf(String s) {
        Set<String> words = new LinkedHashSet<>();
        StringBuilder current = new StringBuilder();

        for (int i = 0 ; i < s.length() ; i++) {
            char c = s.charAt(i);
            // A capital after a capital never splits, so "SSNNumber" stays one word, "ssnnumber",
            // and does not match "ssn".
            boolean boundary = !Character.isLetterOrDigit(c)
                    || (Character.isUpperCase(c) && current.length() > 0 && !Character.isUpperCase(s.charAt(i - 1)));

            // A run of separators adds no empty words.
            if(boundary && current.length() > 0) {
                words.add(current.toString().toLowerCase(Locale.ROOT));
                current.setLength(0);
            }
            if(Character.isLetterOrDigit(c))
                current.append(c);
        }
        if(current.length() > 0)
            words.add(current.toString().toLowerCase(Locale.ROOT));
        return words;
    }
}
