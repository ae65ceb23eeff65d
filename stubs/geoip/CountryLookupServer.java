package geoip;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GeoIP country web service: answers GET /geoip/v2.1/country/me with the country
 * of the caller's address, found in a table of "CIDR COUNTRY" lines (# starts a comment).
 * 401 without basic-auth credentials, 404 for an address that is not in the table.
 */
public class CountryLookupServer implements HttpHandler
{
	public static final String PATH = "/geoip/v2.1/country/me";

	private final List<byte[]> networks = new ArrayList<>();
	private final List<Integer> prefixes = new ArrayList<>();
	private final List<String> countries = new ArrayList<>();
	private final HttpServer server;

	/**
	 * Starts the service on a free loopback port.
	 */
	public CountryLookupServer(Path table) throws IOException
	{
		for (String line : Files.readAllLines(table, StandardCharsets.UTF_8))
		{
			String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
			if (parts.length == 2)
			{
				String[] cidr = parts[0].split("/");
				networks.add(InetAddress.getByName(cidr[0]).getAddress());
				prefixes.add(Integer.parseInt(cidr[1]));
				countries.add(parts[1]);
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, this);
		server.start();
	}

	/**
	 * The address to point the maxmind.url system property at.
	 */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop()
	{
		server.stop(0);
	}

	String countryOf(InetAddress address)
	{
		byte[] bytes = address.getAddress();
		for (int i = 0; i < networks.size(); i++)
		{
			byte[] network = networks.get(i);
			int bits = prefixes.get(i);
			boolean match = network.length == bytes.length;
			for (int bit = 0; match && bit < bits; bit++)
			{
				int mask = 0x80 >> (bit % 8);
				match = (network[bit / 8] & mask) == (bytes[bit / 8] & mask);
			}
			if (match)
			{
				return countries.get(i);
			}
		}
		return null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String country = countryOf(exchange.getRemoteAddress().getAddress());
		// Any header that starts with Basic passes here, whatever account and key it carries,
		// whereas the real GeoIP web service checks the credentials and answers 401 for ones it
		// rejects.
		if (authorization == null || !authorization.startsWith("Basic "))
		{
			send(exchange, 401, "{\"error\":\"You have not supplied a license key.\",\"code\":\"AUTHORIZATION_INVALID\"}");
		}
		else if (country == null)
		{
			send(exchange, 404, "{\"error\":\"The address is not in the database.\",\"code\":\"IP_ADDRESS_NOT_FOUND\"}");
		}
		else
		{
			// The body holds only country.iso_code, while the real service's country answer also
			// carries names, continent and traits fields.
			send(exchange, 200, "{\"country\":{\"iso_code\":\"" + country + "\"}}");
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/vnd.maxmind.com-country+json" : "application/vnd.maxmind.com-error+json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
