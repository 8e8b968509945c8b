/*
 * Unchecked exception whose toString returns only the stored message, which is null when built
 * without one.
 */
package app.book;

public class DatabaseException extends RuntimeException {
    private String message;

    DatabaseException() {

    }

    DatabaseException(String string) {
        super(string);
        message = string;
    }

    @Override
    public String toString() {
        return message;
    }
}
