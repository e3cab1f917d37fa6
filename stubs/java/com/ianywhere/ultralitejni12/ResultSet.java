/*
 * Replacement of the embedded database runtime: the rows of a query.
 */
package com.ianywhere.ultralitejni12;

import java.sql.SQLException;
import java.util.Date;

public class ResultSet {
    private final java.sql.ResultSet rs;

    ResultSet(java.sql.ResultSet rs) {
        this.rs = rs;
    }

    public boolean next() throws ULjException {
        try {
            return rs.next();
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }

    public int getInt(int column) throws ULjException {
        try {
            return rs.getInt(column);
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }

    public int getInt(String column) throws ULjException {
        try {
            return rs.getInt(column);
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }

    public double getDouble(String column) throws ULjException {
        try {
            return rs.getDouble(column);
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }

    public String getString(String column) throws ULjException {
        try {
            return rs.getString(column);
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }

    /** The day of the value, at midnight; null for NULL. */
    public Date getDate(String column) throws ULjException {
        try {
            java.sql.Date day = rs.getDate(column);
            return day == null ? null : new Date(day.getTime());
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }

    public void close() throws ULjException {
        try {
            rs.close();
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }
}
