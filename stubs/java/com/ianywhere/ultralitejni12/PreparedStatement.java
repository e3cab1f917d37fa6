/*
 * Replacement of the embedded database runtime: a statement with 1-based parameters.
 */
package com.ianywhere.ultralitejni12;

import java.sql.Timestamp;
import java.util.Date;

public class PreparedStatement {
    private final java.sql.PreparedStatement ps;

    PreparedStatement(java.sql.PreparedStatement ps) {
        this.ps = ps;
    }

    public void set(int index, String value) throws ULjException {
        ULjException.of(() -> { ps.setString(index, value); return null; });
    }

    public void set(int index, int value) throws ULjException {
        ULjException.of(() -> { ps.setInt(index, value); return null; });
    }

    public void set(int index, double value) throws ULjException {
        ULjException.of(() -> { ps.setDouble(index, value); return null; });
    }

    public void set(int index, Date value) throws ULjException {
        ULjException.of(() -> { ps.setTimestamp(index, new Timestamp(value.getTime())); return null; });
    }

    public boolean execute() throws ULjException {
        return ULjException.of(ps::execute);
    }

    public ResultSet executeQuery() throws ULjException {
        return new ResultSet(ULjException.of(ps::executeQuery));
    }

    public void close() throws ULjException {
        ULjException.of(() -> { ps.close(); return null; });
    }
}
