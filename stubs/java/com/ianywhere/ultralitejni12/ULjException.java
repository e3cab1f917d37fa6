/*
 * Replacement of the embedded database runtime (UltraLite for Java), written for this app:
 * the error every runtime call throws.
 */
package com.ianywhere.ultralitejni12;

import java.sql.SQLException;

public class ULjException extends Exception {
    public ULjException(String message) {
        super(message);
    }

    public ULjException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /** A JDBC call of the runtime. */
    interface Call<T> {
        T run() throws SQLException;
    }

    /** Runs a JDBC call, its failure becoming the runtime's error. */
    static <T> T of(Call<T> call) throws ULjException {
        try {
            return call.run();
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }
}
