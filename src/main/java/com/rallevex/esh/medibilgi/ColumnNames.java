package com.rallevex.esh.medibilgi;

/**
 * Names of the value columns of a test result, one per field of its TestIdentity.
 */
public final class ColumnNames {
    public static String getValueColumn(int i) {
        return "value" + i;
    }
}
