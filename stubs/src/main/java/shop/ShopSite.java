// Stand-in for the shop website, not the real one: serves one module's purchase list (JSON, a
// purchase a line), read anew from a purchases file on each request. A line of the file is one
// purchase: item,player,date,price
// Run: java -cp stubs/target/classes shop.ShopSite <module id> <purchases file> [port, 80]
package shop;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class ShopSite {
	public static HttpServer start(int port, String id, File f) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
		s.createContext("/api/m-shopping-purchases/m/", x -> {
			byte[] b = {};
			int code = 404;
			if (x.getRequestURI().getPath().equals("/api/m-shopping-purchases/m/" + id)) {
				b = list(f).getBytes(StandardCharsets.UTF_8);
				code = 200;
			}
			x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(b);
			}
		});
		s.start();
		return s;
	}

	static String list(File f) throws IOException {
		StringBuilder sb = new StringBuilder("[");
		int n = 0;
		for (String l : Files.readAllLines(f.toPath())) {
			if (l.isBlank()) {
				continue;
			}
			String[] t = l.split(",", -1);
			sb.append(n++ == 0 ? "" : ",\n").append("{\"purchase_id\":").append(n)
				.append(",\"item_name\":\"").append(t[0]).append("\",\"custom_field\":\"").append(t[1])
				.append("\",\"purchase_date\":").append(t[2]).append(",\"item_price\":\"").append(t[3]).append("\"}");
		}
		return sb.append("]").toString();
	}

	public static void main(String[] a) throws IOException {
		start(a.length > 2 ? Integer.parseInt(a[2]) : 80, a[0], new File(a[1]));
		System.out.println("Shop serving module " + a[0] + " from " + a[1]);
	}
}
