/*
 * Replacement of the embedded database runtime: the rows of a query.
 */
package com.ianywhere.ultralitejni12;

import java.util.Date;

public class ResultSet {
    private final java.sql.ResultSet rs;

    ResultSet(java.sql.ResultSet rs) {
        this.rs = rs;
    }

    public boolean next() throws ULjException {
        return ULjException.of(rs::next);
    }

    public int getInt(int column) throws ULjException {
        return ULjException.of(() -> rs.getInt(column));
    }

    public int getInt(String column) throws ULjException {
        return ULjException.of(() -> rs.getInt(column));
    }

    public double getDouble(String column) throws ULjException {
        return ULjException.of(() -> rs.getDouble(column));
    }

    public String getString(String column) throws ULjException {
        return ULjException.of(() -> rs.getString(column));
    }

    /** The day of the value, at midnight; null for NULL. */
    public Date getDate(String column) throws ULjException {
        java.sql.Date day = ULjException.of(() -> rs.getDate(column));
        return day == null ? null : new Date(day.getTime());
    }

    public void close() throws ULjException {
        ULjException.of(() -> { rs.close(); return null; });
    }
}
