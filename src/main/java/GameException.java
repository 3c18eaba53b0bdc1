/**
 * Checked exception with an optional message; it adds no fields or behaviour of its own.
 */
public final class GameException extends Exception {

    public GameException() {
        super();
    }

    public GameException(String msg) {
        super(msg);
    }

}
