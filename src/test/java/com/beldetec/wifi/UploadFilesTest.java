/*
 * Tests the UploadFiles endpoint end to end: each test starts an embedded Jetty server with the
 * project's web.xml and a fresh temporary resource base, posts a hand-built multipart body over
 * HttpURLConnection, and checks the reply and the bytes stored under base/upload. Replies are read
 * through answer, which URL-decodes them; start runs before each test so url points at the live
 * server.
 */
package com.beldetec.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 在嵌入式Jetty中部署UploadFiles，按客户端的方式上传文件
 */
public class UploadFilesTest {

	private Server server;
	private Path base;
	private URL url;

	@Before
	public void start() throws Exception {
		base = Files.createTempDirectory("webapp");
		server = new Server(0);
		WebAppContext context = new WebAppContext();
		context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		// The temp directory is the resource base, so uploads land under base/upload and are
		// served back from there.
		context.setResourceBase(base.toString());
		server.setHandler(context);
		server.start();
		// Port 0 let the OS choose a free port, so the real one is read from the first connector
		// after start.
		url = new URL("http://localhost:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/UploadFiles");
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private static String answer(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			// The trimmed body is URL-decoded as UTF-8, so a percent-encoded reply compares as
			// plain text.
			return URLDecoder.decode(out.toString("utf-8").trim(), "utf-8");
		}
	}

	private String upload(String name, byte[] data) throws Exception {
		// Boundary XyZ must match the header set below; the filename goes in unescaped, so a=b.txt
		// reaches the server as written.
		String head = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n";
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = connection.getOutputStream()) {
			// ISO-8859-1 maps each header character to one byte, while data is written raw, so
			// CRLF and 0xFF inside the file are kept.
			out.write(head.getBytes("iso-8859-1"));
			out.write(data);
			out.write("\r\n--XyZ--\r\n".getBytes("iso-8859-1"));
		}
		return answer(connection);
	}

	@Test
	public void postSavesFileByteForByte() throws Exception {
		byte[] data = "first line\r\nsecond line\r\n\u00ff".getBytes("iso-8859-1");
		assertEquals("1|上传成功", upload("a=b.txt", data));
		assertArrayEquals(data, Files.readAllBytes(base.resolve("upload").resolve("a=b.txt")));
	}

	@Test
	public void shorterFileReplacesLongerOne() throws Exception {
		upload("note.txt", "a much longer first version".getBytes("iso-8859-1"));
		// Writing these 5 bytes over the old 27 in place would leave 22 trailing bytes, so this
		// checks the file is replaced.
		upload("note.txt", "short".getBytes("iso-8859-1"));
		assertArrayEquals("short".getBytes("iso-8859-1"), Files.readAllBytes(base.resolve("upload").resolve("note.txt")));
	}

	@Test
	public void uploadedJspIsServedAsItIs() throws Exception {
		upload("page.jsp", "plain text".getBytes("iso-8859-1"));
		// The upload must come back as its raw text, so it is served as a static file.
		assertEquals("plain text", answer((HttpURLConnection) new URL(url, "upload/page.jsp").openConnection()));
	}

	@Test
	public void getWithoutContentTypeFails() throws Exception {
		// A plain GET carries no multipart Content-Type and must get the failure reply.
		assertEquals("0|上传失败", answer((HttpURLConnection) url.openConnection()));
	}
}
