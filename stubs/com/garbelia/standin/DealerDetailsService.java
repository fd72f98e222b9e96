// Stand-in for the dealer-details web service (host dealerdetails.example), answered in process from the data file's "dealers".
package com.garbelia.standin;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DealerDetailsService {
    private static final String HOST = "dealerdetails.example";
    private static final String PATH = "/DealerDetailInfo.svc/getdealerinfo.json/";
    private static boolean installed;

    private DealerDetailsService() {
    }

    /**
     * Routes https URLs of dealerdetails.example to this stand-in; other https hosts keep the JDK's handler.
     * The JVM takes one URL handler factory only: a later call, or one after another factory was set, does nothing.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        try {
            // Made before the factory is set, so it carries the JDK's https handler for other hosts.
            URL jdkHttps = new URL("https://" + HOST + "/");
            URLStreamHandler handler = new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (HOST.equalsIgnoreCase(u.getHost())) {
                        return new DealerConnection(u);
                    }
                    return new URL(jdkHttps, u.toExternalForm()).openConnection();
                }

                @Override
                protected int getDefaultPort() {
                    return 443;
                }
            };
            URL.setURLStreamHandlerFactory(protocol -> "https".equalsIgnoreCase(protocol) ? handler : null);
        } catch (IOException | Error alreadySet) {
            // Error: a factory is set already (in tests, an earlier class loader's install). The URL above is well formed.
        }
    }

    private static String answer(String path) throws IOException {
        if (!path.startsWith(PATH)) {
            throw new FileNotFoundException(path);
        }
        String dealerId = path.substring(PATH.length());
        String dataFile = System.getProperty("garbelia.cloud.data");
        try {
            JSONObject dealers = dataFile == null ? null
                    : new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                            .optJSONObject("dealers");
            JSONObject dealer = dealers == null ? null : dealers.optJSONObject(dealerId);
            JSONArray result = new JSONArray();
            if (dealer != null) {
                result.put(dealer);
            }
            return new JSONObject().put("getDealerInfoJSONResult", result).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static final class DealerConnection extends URLConnection {
        DealerConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return new ByteArrayInputStream(answer(url.getPath()).getBytes(StandardCharsets.UTF_8));
        }
    }
}
