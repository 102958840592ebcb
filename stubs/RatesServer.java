/*
 * Stand-in for the rates server behind https://rates.example/getdata.php, which is outside the
 * project: an HTTPS server on 127.0.0.1:443 that answers GET /getdata.php with the JSON array held
 * in the data file named on its command line, read afresh on each request, so editing the file
 * changes the rates. Its certificate for rates.example is stubs/rates.jks (made by keytool,
 * password changeit); stubs/hosts and that keystore as trust store point the app's JVM at it.
 * Run it from the project's root: java stubs/RatesServer.java stubs/rates.json
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RatesServer {
	
	public static HttpsServer start(final String _dataFile) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File("stubs/rates.jks"), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/getdata.php", exchange -> {
			byte[] body = Files.readAllBytes(Paths.get(_dataFile));
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
	
	public static void main(String[] _args) throws Exception {
		start(_args[0]);
	}
}
