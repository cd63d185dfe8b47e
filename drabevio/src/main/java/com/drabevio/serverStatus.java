/*
 * Holds eleven server status values, each with a name that toString returns and an integer code
 * that swigToEnum turns back into the same shared instance. The one-argument constructor hands out
 * codes in declaration order, so inserting a constant shifts the codes of every later one.
 */
package com.drabevio;

public final class serverStatus {
    /**
     * Static fields initialize top to bottom, so these constructors run before swigNext's own
     * initializer and read its default 0, giving ssOK the code 0 through ssError the code 10.
     */
    public final static serverStatus ssOK = new serverStatus("ssOK");
    public final static serverStatus ssUninitialized = new serverStatus("ssUninitialized");
    public final static serverStatus ssInvalidDataDirectory = new serverStatus("ssInvalidDataDirectory");
    public final static serverStatus ssInvalidUnicodeFileVersion = new serverStatus("ssInvalidUnicodeFileVersion");
    public final static serverStatus ssInvalidCountryFileVersion = new serverStatus("ssInvalidCountryFileVersion");
    public final static serverStatus ssInvalidContextFileVersion = new serverStatus("ssInvalidContextFileVersion");
    public final static serverStatus ssInvalidFormatFileVersion = new serverStatus("ssInvalidFormatFileVersion");
    public final static serverStatus ssInvalidLexiconFileVersion = new serverStatus("ssInvalidLexiconFileVersion");
    public final static serverStatus ssInvalidReferenceFileVersion = new serverStatus("ssInvalidReferenceFileVersion");
    public final static serverStatus ssException = new serverStatus("ssException");

    public final static serverStatus ssError = new serverStatus("ssError");

    public final int swigValue() {
        return swigValue;
    }

    public String toString() {
        return swigName;
    }

    /**
     * The index lookup succeeds when each code equals its array position, as it does for the
     * eleven constants here; the scan handles codes that do not, and an unknown code such as 11
     * throws.
     */
    public static serverStatus swigToEnum(int swigValue) {
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
            return swigValues[swigValue];
        for (int i = 0; i < swigValues.length; i++)
            if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
        throw new IllegalArgumentException("No enum " + serverStatus.class + " with value " + swigValue);
    }

    private serverStatus(String swigName) {
        this.swigName = swigName;
        this.swigValue = swigNext++;
    }

    private serverStatus(String swigName, int swigValue) {
        this.swigName = swigName;
        this.swigValue = swigValue;
        swigNext = swigValue+1;
    }

    private serverStatus(String swigName, serverStatus swigEnum) {
        this.swigName = swigName;
        this.swigValue = swigEnum.swigValue;
        swigNext = this.swigValue+1;
    }

    /**
     * Must stay below the constants: declared above them, it would capture null references because
     * they would not yet be assigned.
     */
    private static serverStatus[] swigValues = { ssOK, ssUninitialized, ssInvalidDataDirectory, ssInvalidUnicodeFileVersion, ssInvalidCountryFileVersion, ssInvalidContextFileVersion, ssInvalidFormatFileVersion, ssInvalidLexiconFileVersion, ssInvalidReferenceFileVersion, ssException, ssError };

    /**
     * Runs after the constants above have already taken their codes, so this reset leaves those
     * codes unchanged.
     */
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
}
