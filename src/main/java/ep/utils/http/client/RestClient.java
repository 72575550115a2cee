/*
 * Contract for a client bound to one host: set the host first, optionally give basic credentials,
 * then fetch, post or upload. Methods that return a stream give the response body, which the
 * caller must close.
 */
package ep.utils.http.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;

public interface RestClient {

    void setHost(String host, String protocol, Integer port);

    HttpClient connect(String username, String password);

    InputStream get(String uri) throws ClientProtocolException, IOException;

    InputStream post(String uri, Map<String, Object> params) throws ClientProtocolException, IOException;

    InputStream post(String uri, String payload, String contentType) throws ClientProtocolException, IOException;

    void upload(String uri, InputStream inputStream) throws IOException, ClientProtocolException;

    void close();
}
