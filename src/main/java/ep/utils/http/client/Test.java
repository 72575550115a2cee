/*
 * Holds three small routines. main prints a number taken from the end of a string. customMerge
 * copies fields by reflection. testRest fetches one JSON reply through DefaultRestClient and
 * prints it.
 */
package ep.utils.http.client;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ConnectException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class Test {

    public static void main(String[] args) {
        String cardNo = "3948759083475";
        // The last four characters are parsed as an int, so leading zeros drop out ("0042" prints
        // 42). A non-digit among them throws NumberFormatException.
        System.out.println(Integer.valueOf(cardNo.substring(cardNo.length() - 4, cardNo.length())));

    }

    /**
     * Only fields declared on the source's own runtime class are read, not inherited ones. A null
     * source field leaves the target's value as it was.
     */
    private static <T> T customMerge(T source, T target) {
        Class<?> type = source.getClass();

        Field[] fields = type.getDeclaredFields();
        for (Field field : fields) {
            // Final fields are skipped, but static non-final ones are still read and written.
            if (!Modifier.isFinal(field.getModifiers())) {

                field.setAccessible(true);

                try {
                    Object value = field.get(source);

                    if (value != null) {
                        field.set(target, value);
                    }

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
        }
        return target;
    }

    private void testRest() {
        RestClient client = new DefaultRestClient();

        client.setHost("192.168.0.192", "http", 8080);

        InputStream response = null;
        try {
            response = client.get("/epctx/json/findRetailerById/1");

            ObjectMapper mapper = new ObjectMapper();
            JsonNode respNode = mapper.readTree(response);

            String respStr = respNode.toString();
            System.out.println(respStr);
        } catch (ConnectException ex) {
            System.out.println("Unable to connect");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }
}
