/*
 * Small working replacement of the value that the app's parcel creator com.google.android.gms.plus.b
 * writes and reads back (not served by any registry here): a version code, an account name, three
 * string arrays and three more strings. Only the members that b calls.
 */
package com.google.android.gms.plus;

public final class a {

    private final int versionCode;
    private final String accountName;
    private final String[] field2;
    private final String[] field3;
    private final String[] field4;
    private final String field5;
    private final String field6;
    private final String field7;

    a(final int versionCode, final String accountName, final String[] field2, final String[] field3,
            final String[] field4, final String field5, final String field6, final String field7) {
        this.versionCode = versionCode;
        this.accountName = accountName;
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.field5 = field5;
        this.field6 = field6;
        this.field7 = field7;
    }

    public String getAccountName() {
        return accountName;
    }

    public int i() {
        return versionCode;
    }

    public String[] by() {
        return field2;
    }

    public String[] bz() {
        return field3;
    }

    public String[] bA() {
        return field4;
    }

    public String bB() {
        return field5;
    }

    public String bC() {
        return field6;
    }

    public String bD() {
        return field7;
    }
}
