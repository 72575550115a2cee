/*
 * Sends HTTP requests to one host through Apache HttpClient: GET, form POST, raw-body POST and
 * streamed upload. setHost must run first, since it builds both the target host and the client
 * that every other method uses. connect is optional: it stores basic credentials and a shared
 * context whose auth cache sends them up front. Each request is executed against the target host,
 * with that context once it exists. The request methods that return a value hand back the response
 * body stream, which the caller reads and closes.
 */
package ep.utils.http.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class DefaultRestClient implements RestClient {

    /**
     * Every request is executed against this host, so the uri arguments are paths on it, such as
     * "/a/b/1".
     */
    private HttpHost targetHost;
    private DefaultHttpClient httpClient;
    /**
     * Stays null until connect runs; get and both posts test it to choose whether to pass it to
     * execute.
     */
    private BasicHttpContext context;

    @Override
    public void setHost(String host, String protocol, Integer port) {
        // HttpHost takes the name, then the port, then the scheme, so the protocol argument goes
        // last here. The port is unboxed, so a null port throws.
        targetHost = new HttpHost(host, port, protocol);
        // A fresh client is built on every call, so credentials set by an earlier connect are not
        // carried over and connect must follow setHost.
        httpClient = new DefaultHttpClient();
    }

    @Override
    public HttpClient connect(String username, String password) {
        // The scope is limited to this host and port, so these credentials are matched only for
        // requests to the target.
        httpClient.getCredentialsProvider().setCredentials(
                new AuthScope(this.targetHost.getHostName(), this.targetHost.getPort()),
                new UsernamePasswordCredentials(username, password));

        // Cache a basic scheme for the host so requests authenticate preemptively
        AuthCache authCache = new BasicAuthCache();
        BasicScheme basicAuth = new BasicScheme();
        authCache.put(this.targetHost, basicAuth);

        // The context is rebuilt on each connect, and every later request that passes it shares
        // the one auth cache.
        context = new BasicHttpContext();
        context.setAttribute(ClientContext.AUTH_CACHE, authCache);

        // The returned client is the same instance this class uses, so requests made on it go to
        // the same connection manager.
        return this.httpClient;
    }

    @Override
    public InputStream get(String uri) throws IOException, ClientProtocolException {
        HttpGet get = new HttpGet(uri);
        HttpResponse response = null;

        // Before connect, the request is sent with no credentials at all.
        if (context != null) {
            response = httpClient.execute(this.targetHost, get, context);
        } else {
            response = httpClient.execute(this.targetHost, get);
        }

        // The HTTP status is not checked, so an error page's body comes back the same way as a
        // normal reply.
        return response.getEntity().getContent();
    }

    @Override
    public InputStream post(String uri, Map<String, Object> params) throws ClientProtocolException, IOException {
        HttpPost post = new HttpPost(uri);

        // The params are sent as a UTF-8 form, in the map's order.
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // String.valueOf turns each value into text, so 5 becomes "5" and a null value becomes
            // the text "null".
            form.add(new BasicNameValuePair(param.getKey(), String.valueOf(param.getValue())));
        }
        // The pairs are percent-encoded as UTF-8, so a value "a b" is sent as "a+b".
        post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));

        HttpResponse response = null;

        if (context != null) {
            response = httpClient.execute(this.targetHost, post, context);
        } else {
            response = httpClient.execute(this.targetHost, post);
        }

        return response.getEntity().getContent();
    }

    @Override
    public InputStream post(String uri, String payload, String contentType) throws ClientProtocolException, IOException {
        HttpPost post = new HttpPost(uri);

        HttpEntity input = new StringEntity(payload, "UTF-8");
        post.setEntity(input);

        post.setHeader("Content-type", contentType);
        // Accept is set to the same type as the body, so a JSON payload asks for a JSON reply.
        post.setHeader("Accept", contentType);

        HttpResponse response = null;

        if (context != null) {
            response = httpClient.execute(this.targetHost, post, context);
        } else {
            response = httpClient.execute(this.targetHost, post);
        }

        return response.getEntity().getContent();
    }

    @Override
    public void upload(String uri, InputStream inputStream) throws ClientProtocolException, IOException {
        HttpPost post = new HttpPost(uri);

        // No length is given, so the stream is read only while the request is sent and its body
        // goes out chunked.
        HttpEntity input = new InputStreamEntity(inputStream);

        post.setEntity(input);

        // The response is not returned; it is read to its end so the connection is released.
        HttpResponse response = httpClient.execute(this.targetHost, post, context);
        EntityUtils.consume(response.getEntity());
    }

    @Override
    public void close() {
        //Closing the HttpClient connection manager
        CloseableHttpClient client = this.httpClient;
        try {
            client.close();
        } catch (IOException e) {
            // The exception is only printed, so close never throws to its caller.
            e.printStackTrace();
        }

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Runs close when the collector finalizes this object, even if the caller already closed
        // it.
        close();
    }
}
