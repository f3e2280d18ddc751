// Stand-in for the Branch deep-link SDK's error type (the app imports it under its shrunk name).
package e.a.b;

public class g_2 {
    private final String message;

    public g_2(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
