// The start: the app as its users start it. The payment server's replacement is started,
// MainActivity is launched under Robolectric, and the Flutter stand-in plays the Dart side:
// it calls openPay on "kkb_pay_plugin" with the arguments given as -DopenPay.NAME=VALUE on the
// command line (the rest default to a course in courses.json), lets the app run, and prints the
// calls that Dart receives back and the texts that the screen then shows.
// Run by `mvn -q test -Pstart` (see README).
package payserver;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String PREFIX = "openPay.";

    @Test
    public void start() throws Exception {
        Map<String, Object> arguments = AppHost.openPayArguments("JAVA101");
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PREFIX)) {
                arguments.put(name.substring(PREFIX.length()), value(System.getProperty(name)));
            }
        }

        AppHost host = AppHost.launch();
        System.out.println("Dart calls openPay " + arguments);
        host.openPay(arguments);
        host.run(5000);
        for (String call : host.dartHeard()) {
            System.out.println("Dart hears: " + call);
        }
        System.out.println("Screen (" + host.topActivity().getClass().getSimpleName() + "): " + host.screenTexts());
        if (AppHost.lastToast() != null) {
            System.out.println("Toast: " + AppHost.lastToast());
        }
    }

    /** Numbers and booleans as Dart sends them; anything else as text. */
    private static Object value(String text) {
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
