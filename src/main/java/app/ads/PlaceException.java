/*
 * An unchecked exception whose message begins with a pair of coordinates.
 */
package app.ads;

public class PlaceException extends RuntimeException {


    public PlaceException(int x, int y) {
        super(formatPlace(x, y));
    }

    public static String formatPlace(int x, int y) {
        // formatPlace(3, 7) gives "PLACE:[3,7]", and the three-argument constructor with "bad"
        // gives "PLACE:[3,7]: bad".
        return "PLACE:[" + x + "," + y + "]";
    }

    public PlaceException(int x, int y, String message) {
        super(formatPlace(x, y) + ": " + message);
    }
}
