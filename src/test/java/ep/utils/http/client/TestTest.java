/*
 * Captures what Test.main prints to standard output and checks that, once trimmed, it equals
 * "3475". System.out is restored even if main throws.
 */
package ep.utils.http.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class TestTest {

    @org.junit.Test
    public void mainPrintsLastFourDigitsOfTheCardNumber() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("3475", printed.toString().trim());
    }
}
