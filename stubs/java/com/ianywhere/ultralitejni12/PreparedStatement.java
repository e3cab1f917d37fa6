/*
 * Replacement of the embedded database runtime: a statement with 1-based parameters.
 */
package com.ianywhere.ultralitejni12;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class PreparedStatement {
    private final java.sql.PreparedStatement ps;

    PreparedStatement(java.sql.PreparedStatement ps) {
        this.ps = ps;
    }

    public void set(int index, String value) throws ULjException {
        try {
            ps.setString(index, value);
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }

    public void set(int index, int value) throws ULjException {
        try {
            ps.setInt(index, value);
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }

    public void set(int index, double value) throws ULjException {
        try {
            ps.setDouble(index, value);
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }

    public void set(int index, Date value) throws ULjException {
        try {
            ps.setTimestamp(index, new Timestamp(value.getTime()));
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }

    public boolean execute() throws ULjException {
        try {
            return ps.execute();
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }

    public ResultSet executeQuery() throws ULjException {
        try {
            return new ResultSet(ps.executeQuery());
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }

    public void close() throws ULjException {
        try {
            ps.close();
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }
}
